package com.talsavel.desktop

/**
 * Whether the desktop window currently holds OS focus.
 */
fun interface ForegroundPort {
    /** True when the TalsaVel window currently has OS focus. */
    fun isSelf(): Boolean
}
