package com.talsavel.desktop

import com.talsavel.data.Entry
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Captures the word that `shown` rests on for at least `dwellMs`.
 *
 * `collectLatest` cancels the block in progress when the word changes, so
 * only a word that stays shown for the whole dwell is captured.
 *
 * `enabled` is read at capture time, not at collection time, so flipping the
 * switch takes effect immediately without tearing the flow down.
 */
suspend fun captureOnDwell(
    shown: Flow<Entry?>,
    enabled: () -> Boolean,
    dwellMs: Long = DesktopNotesStore.DWELL_MS,
    capture: suspend (Entry) -> Unit,
) {
    // Comparing by wordId means re-emissions of the same word don't restart the dwell.
    shown
        .distinctUntilChanged { a, b -> a?.wordId == b?.wordId }
        .collectLatest { entry ->
            entry ?: return@collectLatest
            delay(dwellMs)
            if (enabled()) capture(entry)
        }
}

/** Projection for the capture flow: the shown entry, or null when it is only a suggestion. */
fun Flow<SearchState>.capturable(): Flow<Entry?> =
    map { s -> s.entry?.takeIf { !s.entryIsSuggestion } }
