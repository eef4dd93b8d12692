package com.talsavel.desktop

import com.talsavel.data.Entry
import com.talsavel.data.WordHit

/** What a lookup shows: the query and its hits, or the entry opened from them. */
data class SearchState(
    val query: String = "",
    val hits: List<WordHit> = emptyList(),
    /** The near spelling offered as "Did you mean …". */
    val suggestion: String? = null,
    val loading: Boolean = false,
    val entry: Entry? = null,
    /** The open entry is only a close match for what was asked. */
    val fuzzy: Boolean = false,
    val byMeaning: Boolean = false,
) {
    /** The open entry is a guess, not the word asked for. */
    val entryIsSuggestion: Boolean get() = entry != null && fuzzy
}
