package com.talsavel.desktop

import androidx.compose.runtime.mutableStateOf
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** The bubble and panel placement, and the state file they are kept in. */
class WindowsTest {
    private val dir = Files.createTempDirectory("state").toFile()
    /**
     * Two screens side by side, the second starting at x = 1280.
     */
    private val screens = listOf(Rectangle(0, 0, 1280, 800), Rectangle(1280, 0, 1024, 768))

    @Test
    fun `settle snaps the bubble to the nearer edge, or only keeps it on screen, and saves the spot`() {
        val settings = SettingsStore(File(dir, "settings.properties"))
        val stateFile = StateFile(File(dir, "cfg/state.properties"))
        val bubbleAt = mutableStateOf(Point(900, 300))
        settle(settings, stateFile, bubbleAt, screens)
        // x = 900 is 380 px from the right edge and 900 px from the left, so the bubble snaps
        // right: 1280 − 54 = 1226.
        assertEquals(Point(1280 - 54, 300), bubbleAt.value)
        assertEquals(bubbleAt.value, StateFile(stateFile.file).loadBubble())

        settings.setBubbleSnapToEdge(false)
        bubbleAt.value = Point(-30, 790)
        settle(settings, stateFile, bubbleAt, screens)
        // Without snapping the bubble is only clamped: x −30 becomes 0, and y 790 becomes 800 − 54
        // = 746.
        assertEquals(Point(0, 800 - 54), stateFile.loadBubble())
    }

    @Test
    fun `panelOrigin opens left of and below the anchor, and flips at a screen edge`() {
        val panel = Dimension(420, 520)
        // Left of the anchor: 1000 − 420 = 580, with the top level with the anchor at y 100.
        assertEquals(Point(580, 100), BubbleGeometry.panelOrigin(Rectangle(1000, 100, 54, 54), panel, screens))
        // No room on the left: the panel goes right of the anchor. No room below: above it.
        assertEquals(Point(54, 700 - 520), BubbleGeometry.panelOrigin(Rectangle(0, 700, 54, 54), panel, screens))
        // The anchor's own screen bounds the flip: the first screen's room on the left does not count.
        assertEquals(Point(1290, 10), BubbleGeometry.panelOrigin(Rectangle(1290, 10, 0, 0), panel, screens))
    }
}
