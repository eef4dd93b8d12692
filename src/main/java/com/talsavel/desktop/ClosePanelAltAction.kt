package com.talsavel.desktop

import androidx.compose.runtime.MutableState
import java.awt.Point

/**
 * Closes the lookup panel through [closePanel], from a second call site.
 */
internal class ClosePanelAltAction(
    private val panelAt: MutableState<Point?>,
    private val closedAt: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // Identical to `ClosePanelAction`: the same `closePanel` call on the same states.
        closePanel(panelAt, closedAt)
    }
}
