package com.talsavel.desktop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Number that Windows bumps every time the clipboard changes.
 */
interface ClipboardSequence : StdCallLibrary {
    /**
     * A DWORD read as Int can go negative, so compare values for equality only.
     */
    fun GetClipboardSequenceNumber(): Int

    companion object {
        val INSTANCE: ClipboardSequence by lazy {
            // Lazy, so user32 loads on first use rather than with the class.
            Native.load("user32", ClipboardSequence::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }
}
