/*
 * Lists the three theme options, each with its display label.
 */
package com.talsavel.desktop

enum class ThemeChoice(val label: String) { System("System"), Light("Light"), Dark("Dark") }
