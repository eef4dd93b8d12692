/*
 * Adapts settle to a () -> Unit callback; each call passes the held settings store, state file and
 * bubble position.
 */
package com.talsavel.desktop

import androidx.compose.runtime.MutableState
import java.awt.Point

/** Persists the bubble position through [settle]. */
internal class SettleAction(
    private val settingsStore: SettingsStore,
    private val stateFile: StateFile,
    private val bubbleAt: MutableState<Point>,
) : () -> Unit {
    override fun invoke() {
        settle(settingsStore, stateFile, bubbleAt)
    }
}
