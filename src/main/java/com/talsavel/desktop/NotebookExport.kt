package com.talsavel.desktop

import com.talsavel.data.ExportDocument
import com.talsavel.data.ExportRange
import com.talsavel.data.ExportWord

/** Map a note into the shared export word (definition and your own note included). */
fun Note.toExportWord(): ExportWord = ExportWord(
    word = word,
    pos = partOfSpeech,
    definition = body,
    noteTitle = userNote,
    day = day,
    lastSeenDay = lastSeenDay,
    lookUps = lookUps,
)

/** Gather the export document for a range, straight from this device's store. */
suspend fun DesktopNotesStore.gatherExport(range: ExportRange): ExportDocument =
    ExportDocument.gather(
        range = range,
        notes = notesBetween(range.fromDay, range.toDay).map { it.toExportWord() },
        titles = notebookTitles(),
        autoTitle = DesktopNotesStore::autoTitle,
    )
