package com.talsavel.desktop

import androidx.compose.runtime.MutableState
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle

/** The smallest the main window may be made. */
internal val MIN_SIZE = Dimension(520, 420)

/** The lookup panel's size. */
internal val PANEL_SIZE = Dimension(420, 520)

/** Show the main window on [page], or on the page it last held. */
internal fun openMain(main: MutableState<MainView>, page: Page? = null) {
    main.value = main.value.open(page)
}

/** Place the lookup panel beside [anchor] and ask for it to come to the front. */
internal fun openPanel(panelAt: MutableState<Point?>, openRequests: MutableState<Int>, anchor: Rectangle) {
    // Screens are queried at each open, so the panel fits the layout as it is now.
    panelAt.value = BubbleGeometry.panelOrigin(anchor, PANEL_SIZE, BubbleGeometry.screens())
    // The count goes up even when the panel is already open, because the panel's front-and-focus
    // effect is keyed on it.
    openRequests.value++
}

/** Hide the lookup panel, noting when, so the click that took its focus does not reopen it. */
internal fun closePanel(panelAt: MutableState<Point?>, closedAt: MutableState<Long>) {
    panelAt.value = null
    // The bubble's click guard measures from this time.
    closedAt.value = System.currentTimeMillis()
}

/** After a drag: snap the bubble to the nearer edge (or keep it on screen) and save the spot. */
internal fun settle(
    settingsStore: SettingsStore,
    stateFile: StateFile,
    bubbleAt: MutableState<Point>,
    screens: List<Rectangle> = BubbleGeometry.screens(),
) {
    // The store is read at call time, so snap or size changes made during the drag apply.
    val settings = settingsStore.state.value
    bubbleAt.value =
        if (settings.bubbleSnapToEdge) BubbleGeometry.snapToEdge(bubbleAt.value, settings.bubbleSize, screens)
        else BubbleGeometry.clamp(bubbleAt.value, settings.bubbleSize, screens)
    // The settled spot is saved, not where the drag ended.
    stateFile.saveBubble(bubbleAt.value)
}

/** The selected text; a failed read counts as none. */
internal fun selectedText(platform: Platform): String? = runCatching { platform.readSelection() }.getOrNull()
