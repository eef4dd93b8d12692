package com.talsavel.desktop

/**
 * Reads the selection on Windows by copying it: wait for the hotkey's modifiers to be let go,
 * send the copy chord, wait for the clipboard to change, read its text, and put back what the
 * clipboard held before.
 */
class SelectionCopier(
    private val clipboard: ClipboardPort,
    private val keys: KeyPort,
    private val foreground: ForegroundPort,
    private val sleep: (Long) -> Unit = Thread::sleep,
) {
    /** The selected text, or null when TalsaVel itself is frontmost or nothing was copied. */
    fun read(): String? {
        // Copying from our own window would only read our own panel back.
        if (foreground.isSelf()) return null
        // A chord sent while Ctrl+Alt are still held would arrive as another shortcut.
        waitFor(RELEASE_WAIT_MS) { !keys.modifiersDown() }
        // Saved before the copy chord, so the user's own clipboard can be put back after we read
        // the selection.
        val saved = retryClipboard(sleep) { clipboard.snapshot() }
        // The sequence number from before the chord is what tells a fresh copy apart from text
        // already on the clipboard.
        val before = clipboard.sequence()
        keys.sendCopy()
        // No change in time means nothing was copied; the clipboard was not touched, so there is
        // nothing to restore.
        if (!waitFor(COPY_WAIT_MS) { clipboard.sequence() != before }) return null
        return try {
            retryClipboard(sleep) { clipboard.text() }
        } finally {
            // Restores even when reading the text throws.
            retryClipboard(sleep) { clipboard.restore(saved) }
        }
    }

    /** Polls [done] until it holds or [boundMs] has passed; returns whether it held. */
    private fun waitFor(boundMs: Long, done: () -> Boolean): Boolean {
        // Only sleep time is counted, so the wait lasts at least the bound: 500 ms is 50 polls of
        // 10 ms plus time spent in done().
        var waited = 0L
        while (!done()) {
            if (waited >= boundMs) return false
            sleep(POLL_MS)
            waited += POLL_MS
        }
        return true
    }

    companion object {
        private const val POLL_MS = 10L
        private const val RELEASE_WAIT_MS = 1_000L
        private const val COPY_WAIT_MS = 500L
    }
}
