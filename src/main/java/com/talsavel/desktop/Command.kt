/*
 * Declares exactly two command values, SHOW and LOOKUP, and attaches no behaviour to them.
 */
package com.talsavel.desktop

enum class Command { SHOW, LOOKUP }
