package com.talsavel.desktop

import java.awt.AWTException

/**
 * Only sendCopy declares AWTException; callers must catch it there.
 */
interface KeyPort {
    fun modifiersDown(): Boolean

    /** Synthesizes the copy shortcut. */
    @Throws(AWTException::class)
    fun sendCopy()
}
