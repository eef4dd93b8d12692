package com.talsavel.desktop

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Writes the pending note drafts to the store on exit, but only for at most
 * [timeoutMs], so a stalled write can't keep the app from exiting. A failed
 * write is only reported, and drafts not written in time are lost.
 *
 * An entry is removed only while its text is still the one just written, so
 * a note edited during the write isn't cleared.
 */
fun NotebookModel.flush(timeoutMs: Long) {
    runBlocking {
        withTimeoutOrNull(timeoutMs) {
            // Iterates a snapshot, so drafts edited during the loop can't disturb iteration.
            for ((id, text) in drafts.entries.toList()) {
                // A failing write is caught, so the remaining drafts are still attempted.
                runCatching { store.setUserNote(id, text) }
                    .onFailure { System.err.println("TalsaVel: could not save a note on exit: $it") }
                drafts.remove(id, text)
            }
        }
    }
}
