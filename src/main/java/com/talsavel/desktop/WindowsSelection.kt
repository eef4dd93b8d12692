package com.talsavel.desktop

import java.awt.event.KeyEvent

/**
 * Windows selection entry point: copies the current selection through the
 * clipboard; null on any failure.
 */
object WindowsSelection {
    /**
     * Any exception from building or running the copier becomes null.
     */
    fun read(): String? = runCatching {
        SelectionCopier(AwtClipboard(), Win32Keys(), Win32Foreground()).read()
    }.getOrNull()
}

/** Delays between successive attempts when another process owns the clipboard. */
val CLIPBOARD_RETRY_DELAYS_MS: LongArray = longArrayOf(20, 40, 60, 80, 100, 120, 140, 160, 180, 200)

/** Retry transient clipboard contention, rethrowing the final failure. */
fun <T> retryClipboard(sleep: (Long) -> Unit = Thread::sleep, block: () -> T): T {
    // Only IllegalStateException is retried; any other exception propagates from the first
    // attempt.
    var last: IllegalStateException? = null
    for ((index, pause) in CLIPBOARD_RETRY_DELAYS_MS.withIndex()) {
        try {
            return block()
        } catch (e: IllegalStateException) {
            last = e
            // Don't sleep after the FINAL attempt: ten attempts, nine sleeps.
            if (index < CLIPBOARD_RETRY_DELAYS_MS.lastIndex) sleep(pause)
        }
    }
    // Never null here: the array is non-empty and every pass that doesn't return sets last. The
    // worst case sleeps 20+40+...+180 = 900 ms.
    throw last!!
}

/** Ctrl+Insert copy chord. */
fun sendCopyChord(robot: KeyRobot) {
    // Control is released in finally so a failed Insert press can't leave it held down.
    robot.press(KeyEvent.VK_CONTROL)
    try {
        robot.press(KeyEvent.VK_INSERT)
        robot.release(KeyEvent.VK_INSERT)
    } finally {
        robot.release(KeyEvent.VK_CONTROL)
    }
}
