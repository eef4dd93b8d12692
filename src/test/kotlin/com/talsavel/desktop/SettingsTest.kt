/*
 * Checks that SettingsStore saves a burst of changes once after its debounce, that flush writes at
 * once, and that bad values in the file are clamped or replaced by defaults. Fresh stores read the
 * file back to show what reached disk. It also pins the hotkey hint and foot line texts for
 * Windows and Linux.
 */
package com.talsavel.desktop

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SettingsTest {
    private val file = File(Files.createTempDirectory("settings").toFile(), "talsavel/settings.properties")

    @Test
    fun `settings round-trip, a burst of changes is written once, and flush writes at once`() {
        // Each setter only schedules a save, so three quick changes leave the file unwritten until
        // the debounce has passed.
        val store = SettingsStore(file)
        store.setTheme(ThemeChoice.Dark)
        store.setBubbleSize(60)
        store.setTextScale(1.2f)
        // Nothing is written while the burst is still settling.
        assertFalse(file.exists())
        // The extra 700 ms gives the delayed write time to finish before a fresh store reads the
        // file.
        Thread.sleep(SettingsStore.SAVE_DEBOUNCE_MS + 700)
        assertEquals(DesktopSettings(theme = ThemeChoice.Dark, bubbleSize = 60, textScale = 1.2f), SettingsStore(file).state.value)

        store.setSaveLookups(false)
        // flush writes the pending change without waiting for the debounce.
        store.flush()
        assertFalse(SettingsStore(file).state.value.saveLookups)
    }

    @Test
    fun `out-of-range and garbage values are clamped or fall back to the defaults`() {
        file.parentFile.mkdirs()
        // An unknown theme and a non-boolean snap value fall back to defaults, text scale 9 is
        // clamped to 1.4, bubble size 10 is raised to 40, NaN alpha becomes 1, and the valid
        // save_lookups=false is kept.
        file.writeText("theme=Purple\ntext_scale=9\nbubble_size=10\nbubble_alpha=NaN\nbubble_snap=yes\nsave_lookups=false\n")
        assertEquals(
            DesktopSettings(textScale = 1.4f, bubbleSize = 40, bubbleIdleAlpha = 1f, saveLookups = false),
            SettingsStore(file).state.value,
        )
        val store = SettingsStore(File(file.parentFile, "other.properties"))
        store.setBubbleIdleAlpha(0.1f)
        // Setters clamp too: an idle alpha of 0.1 becomes 0.4.
        assertEquals(0.4f, store.state.value.bubbleIdleAlpha)
        // A file that cannot be parsed at all yields the full default settings.
        file.writeText("\u0000garbage")
        assertEquals(DesktopSettings(), SettingsStore(file).state.value)
    }

    @Test
    fun `hint lines name the chord on Windows and the bound command on Linux`() {
        // Windows names the chord, and a taken chord is reported as used by another app.
        assertEquals("Ctrl+Alt+D", hotkeyHint(Os.WINDOWS, false, emptyMap()))
        assertEquals("Ctrl+Alt+D is used by another app", hotkeyHint(Os.WINDOWS, true, emptyMap()))
        assertTrue(lookUpFootLine(Os.WINDOWS, true, emptyMap()).contains("from the bubble"))
        // On Linux a blank FLATPAK_ID counts as absent, so the hint names the installed binary; a
        // set id switches it to the flatpak run command.
        assertEquals("Bind a keyboard shortcut to: /opt/talsavel/bin/talsavel lookup", hotkeyHint(Os.LINUX, true, mapOf("FLATPAK_ID" to " ")))
        assertEquals(
            "From any program: select a word, then press the shortcut you bound to flatpak run app.Talsavel lookup (Settings › System).",
            lookUpFootLine(Os.LINUX, false, mapOf("FLATPAK_ID" to "app.Talsavel")),
        )
    }
}
