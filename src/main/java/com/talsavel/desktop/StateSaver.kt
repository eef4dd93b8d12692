/*
 * Converts each position and size pair into a Rectangle and hands it to the state file's saveMain.
 */
package com.talsavel.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import java.awt.Rectangle
import kotlinx.coroutines.flow.FlowCollector

internal class StateSaver(
  private val stateFile: StateFile,
) : FlowCollector<Pair<WindowPosition, DpSize>> {
  override suspend fun emit(value: Pair<WindowPosition, DpSize>) {
    val (pos, size) = value
    // Non-absolute positions have no coordinates, so those updates are not saved.
    if (pos is WindowPosition.Absolute) {
      stateFile.saveMain(
        Rectangle(
          pos.x.value.toInt(),
          pos.y.value.toInt(),
          size.width.value.toInt(),
          size.height.value.toInt(),
        ),
      )
    }
  }
}
