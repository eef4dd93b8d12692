/*
 * Saves the window's position and size through StateSaver once changes settle for 500 ms.
 */
package com.talsavel.desktop

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop

@OptIn(FlowPreview::class)
internal suspend fun saveWindowState(state: WindowState, stateFile: StateFile) {
  // Skips the initial value so only later moves or resizes reach the state file.
  snapshotFlow { state.position to state.size }
    .drop(1)
    .debounce(500)
    .collect(StateSaver(stateFile))
}
