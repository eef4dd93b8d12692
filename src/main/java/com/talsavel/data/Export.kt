package com.talsavel.data

/** A span of days to export, both ends inclusive, as ISO dates. */
data class ExportRange(val label: String, val fromDay: String, val toDay: String) {
    /** The file name the save dialog suggests, e.g. `talsavel-2026-05-30.md`. */
    fun fileName(extension: String): String =
        "talsavel-$fromDay${if (toDay == fromDay) "" else "-to-$toDay"}.$extension"
}

/** One word as it is exported; [noteTitle] is your own note on it. */
data class ExportWord(
    val word: String,
    val pos: String,
    val definition: String,
    val noteTitle: String,
    val day: String,
    val lastSeenDay: String,
    val lookUps: Int,
)

/** One day's words under its notebook title. */
data class ExportDay(val day: String, val title: String, val words: List<ExportWord>)

/** What an export writes: the days of a range, newest first. */
class ExportDocument(val range: ExportRange, val days: List<ExportDay>) {
    val wordCount: Int get() = days.sumOf { it.words.size }

    companion object {
        /** Groups [notes] into days, newest first, each titled from [titles] or [autoTitle]. */
        fun gather(
            range: ExportRange,
            notes: List<ExportWord>,
            titles: Map<String, String>,
            autoTitle: (String) -> String,
        ): ExportDocument = ExportDocument(
            range,
            notes.groupBy { it.day }.toSortedMap(reverseOrder()).map { (day, words) ->
                ExportDay(day, titles[day] ?: autoTitle(day), words)
            },
        )
    }
}
