/*
 * Stops the user shrinking the AWT frame below MIN_SIZE.
 */
package com.talsavel.desktop

import androidx.compose.ui.window.FrameWindowScope

internal suspend fun setMinimumSize(frameScope: FrameWindowScope) {
  frameScope.window.minimumSize = MIN_SIZE
}
