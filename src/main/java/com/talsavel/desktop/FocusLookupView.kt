package com.talsavel.desktop

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.FrameWindowScope

internal suspend fun focusLookupView(
  view: MainView,
  frameScope: FrameWindowScope,
  focus: FocusRequester,
) {
  // A hidden window is never raised or focused.
  if (!view.visible) return
  // Raised and focused only when it lacks the focus: a frame's requestFocus takes it from the content.
  if (!frameScope.window.isFocused) {
    frameScope.window.toFront()
    frameScope.window.requestFocus()
  }
  if (view.page == Page.LOOKUP) {
    // Throws if the requester is not attached yet, so failure is ignored.
    runCatching { focus.requestFocus() }
  }
}
