package com.talsavel.desktop

import androidx.compose.ui.unit.dp

/**
 * Shared spacing values. [tight] spaces items inside a single control;
 * [row] spaces rows in a list; [gutter] is the page edge inset; [section]
 * separates one group from the next; [block] is the wide gap above a heading.
 */
object Space {
    /** Horizontal page inset. */
    val hairlineInset = 20.dp
    /**
     * Same 20.dp as hairlineInset; changing one does not change the other.
     */
    val gutter = 20.dp
    val tight = 8.dp
    val row = 14.dp
    val section = 28.dp
    val block = 40.dp
}
