/*
 * Wraps clipboard access: saving and restoring the contents, reading the text, and reading a
 * sequence number.
 */
package com.talsavel.desktop

interface ClipboardPort {
    fun snapshot(): Any?
    fun restore(snapshot: Any?)
    fun text(): String?
    fun sequence(): Int
}
