package com.talsavel.desktop

/**
 * One entry in the list of recently looked up words.
 */
data class RecentLookup(
    val wordId: Long,
    val word: String,
    val partOfSpeech: String,
    val summary: String,
    val lookedUpAt: Long,
)
