/*
 * Adapts closePanel to a () -> Unit callback, holding the two states it needs and passing both on
 * every call.
 */
package com.talsavel.desktop

import androidx.compose.runtime.MutableState
import java.awt.Point

/** Closes the lookup panel through [closePanel]. */
internal class ClosePanelAction(
    private val panelAt: MutableState<Point?>,
    private val closedAt: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        closePanel(panelAt, closedAt)
    }
}
