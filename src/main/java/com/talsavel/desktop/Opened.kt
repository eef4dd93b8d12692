package com.talsavel.desktop

import com.talsavel.data.DictionarySearch

/**
 * The outcome of opening a dictionary: a ready [DictionarySearch] or the
 * reason it failed.
 */
sealed interface Opened {
    data class Ready(val search: DictionarySearch) : Opened
    /**
     * Carries only a text reason; no exception or partial search is kept.
     */
    data class Failure(val reason: String) : Opened
}
