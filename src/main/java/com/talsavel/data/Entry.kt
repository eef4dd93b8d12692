package com.talsavel.data

/** One sense of a word: its definition and the examples that show it. */
data class Sense(val simpleDefinition: String, val examples: List<String>)

/** A dictionary entry with all its senses, as the entry view shows it. */
data class Entry(
    val wordId: Long,
    val word: String,
    val partOfSpeech: String,
    val shortSummary: String?,
    val senses: List<Sense>,
) {
    val primarySense: Sense? get() = senses.firstOrNull()
}

/** How a hit matched the query. */
enum class MatchTier { EXACT, PREFIX, MEANING, FUZZY }

/** One results row. */
data class WordHit(
    val wordId: Long,
    val word: String,
    val tier: MatchTier,
    val partOfSpeech: String,
    val summary: String,
)

/** The hits for a query; [isSuggestion] when they are only near spellings. */
data class SearchResult(val hits: List<WordHit>, val isSuggestion: Boolean)

/** The entry for a selected piece of text; [isSuggestion] when it is only a near spelling. */
data class SelectionResult(val entry: Entry?, val isSuggestion: Boolean)
