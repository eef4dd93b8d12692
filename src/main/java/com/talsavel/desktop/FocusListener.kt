/*
 * Each time the window gains focus, runs the callback the State holds at that moment.
 */
package com.talsavel.desktop

import androidx.compose.runtime.State
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

internal class FocusListener(
  private val focused: State<() -> Unit>,
) : WindowAdapter() {
  override fun windowGainedFocus(e: WindowEvent) = focused.value()
}
