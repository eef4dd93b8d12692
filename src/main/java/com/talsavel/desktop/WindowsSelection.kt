package com.talsavel.desktop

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
