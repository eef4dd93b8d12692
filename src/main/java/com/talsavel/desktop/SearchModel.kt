package com.talsavel.desktop

import com.talsavel.data.DictionarySearch
import com.talsavel.data.MatchTier
import com.talsavel.data.WordHit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Lookup state machine.
 *
 * [onQuery] debounces a prefix search; [open] loads the full entry; [back] returns to the results list.
 * [showSelection] looks up a selected piece of text, [openWord] opens a known word directly.
 */
class SearchModel(
    private val search: DictionarySearch,
    private val scope: CoroutineScope,
    private val debounceMs: Long = 90L,
) {
    private val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state.asStateFlow()

    private var job: Job? = null
    private var entryJob: Job? = null

    fun onQuery(text: String) {
        entryJob?.cancel() // typing abandons an open entry for the results view
        _state.update { it.copy(query = text, entry = null, fuzzy = false) }
        // Reads byMeaning after the update so the current mode is kept.
        run(text, _state.value.byMeaning)
    }

    fun setByMeaning(on: Boolean) {
        _state.update { it.copy(byMeaning = on) }
        // Reruns the current query so hits match the new mode.
        run(_state.value.query, on)
    }

    private fun run(text: String, byMeaning: Boolean) {
        job?.cancel()
        if (text.isBlank()) {
            _state.update { it.copy(hits = emptyList(), suggestion = null, loading = false) }
            return
        }
        // Loading is set before the debounce delay, so the spinner shows while keystrokes are
        // being coalesced.
        _state.update { it.copy(loading = true) }
        job = scope.launch {
            try {
                delay(debounceMs) // coalesce keystrokes; a new onQuery cancels this job.
                if (byMeaning) {
                    val hits = search.searchMeanings(text)
                    ensureActive() // bail before applying if a newer query superseded this one
                    _state.update { it.copy(hits = hits, suggestion = null, loading = false) }
                } else {
                    val r = search.search(text)
                    ensureActive()
                    _state.update {
                        // A suggestion names only the first hit's word, and only when the result
                        // is flagged as a suggestion.
                        it.copy(hits = r.hits, suggestion = if (r.isSuggestion) r.hits.firstOrNull()?.word else null, loading = false)
                    }
                }
            } catch (e: CancellationException) {
                throw e // cooperative cancellation must propagate, never be swallowed
            } catch (e: Exception) {
                // A failed search shows an empty list rather than stale hits from an older query.
                _state.update { it.copy(hits = emptyList(), suggestion = null, loading = false) }
            }
        }
    }

    /** Open the full entry for a tapped hit. */
    fun open(hit: WordHit) {
        entryJob?.cancel()
        entryJob = scope.launch {
            try {
                val entry = search.entry(hit.wordId)
                ensureActive()
                // Fuzzy is true only for hits from the FUZZY tier.
                _state.update { it.copy(entry = entry, fuzzy = hit.tier == MatchTier.FUZZY) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // a failed load leaves the state unchanged
            }
        }
    }

    fun back() {
        entryJob?.cancel()
        _state.update { it.copy(entry = null, fuzzy = false) }
    }

    /** Look up selected text: blank input resets the state, otherwise the trimmed text (max 200 chars) is resolved. */
    fun showSelection(text: String?) {
        job?.cancel()
        entryJob?.cancel()
        if (text.isNullOrBlank()) {
            _state.value = SearchState()
            return
        }
        // Trim before truncating, so the 200-char limit counts only real text; a 250-char
        // selection keeps its first 200.
        val cleaned = text.trim().take(200)
        // Replaces the whole state, dropping old hits and resetting byMeaning to its default.
        _state.value = SearchState(query = cleaned, loading = true)
        // Tracked as entryJob, so typing a new query cancels a pending selection lookup just like
        // an open entry.
        entryJob = scope.launch {
            try {
                val r = search.lookupSelectionResult(cleaned)
                ensureActive()
                _state.update {
                    it.copy(
                        suggestion = if (r.isSuggestion) r.entry?.word else null,
                        entry = r.entry,
                        fuzzy = r.isSuggestion,
                        loading = false,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    /** Open a word by id; if no entry is found, fall back to a plain search for [word]. */
    fun openWord(wordId: Long, word: String) {
        job?.cancel()
        entryJob?.cancel()
        // Whole-state reset, as in showSelection, so stale hits never show beside the new word.
        _state.value = SearchState(query = word, loading = true)
        entryJob = scope.launch {
            try {
                val entry = search.entry(wordId)
                ensureActive()
                if (entry != null) {
                    _state.update { it.copy(entry = entry, loading = false) }
                } else {
                    // Fallback starts its own search job; loading stays true until that search
                    // finishes, and a later onQuery or clear can cancel it.
                    run(word, false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    /** Drop the current open entry / results. */
    fun clear() {
        job?.cancel()
        entryJob?.cancel()
        _state.value = SearchState()
    }
}
