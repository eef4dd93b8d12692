/*
 * Builds the scrollable Settings page as one Compose column of labelled rows. Each control reads
 * its value from the DesktopSettings snapshot passed in and writes changes straight to a
 * SettingsStore setter, so a new value only shows once the caller recomposes with fresh settings.
 * Slider bounds come from the range constants on DesktopSettings. The login-start switch is the
 * one control with local state, and its section appears only when the autostart toggle reports it
 * is available.
 */
package com.talsavel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** The Settings page: one control for each setting, within [DesktopSettings]' ranges. */
@Composable
fun SettingsContent(
    settings: DesktopSettings,
    settingsStore: SettingsStore,
    autostart: AutostartToggle,
    hotkeyLine: String,
    clearRecent: () -> Unit,
    openAbout: () -> Unit,
) {
    // The column scrolls, so rows below the window's height stay reachable; children are spaced by
    // Space.tight, and each section heading adds Space.row of top padding on top of that.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.gutter, vertical = Space.row),
        verticalArrangement = Arrangement.spacedBy(Space.tight),
    ) {
        Text("Settings", style = DisplayStyle)
        Text("APPEARANCE", style = RubricStyle, modifier = Modifier.padding(top = Space.row))
        Setting("Theme") {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.tight)) {
                for (choice in ThemeChoice.entries) {
                    // There is one chip for each ThemeChoice entry; only the chip equal to the
                    // current theme shows as selected, and picking a chip goes straight to the
                    // store.
                    FilterChip(settings.theme == choice, { settingsStore.setTheme(choice) }, { Text(choice.label) })
                }
            }
        }
        // The label shows the scale as a rounded percent, so a textScale of 1.25 reads 125%; the
        // slider hands each raw float to the store.
        Setting("Text size ${(settings.textScale * 100).roundToInt()}%") {
            Slider(settings.textScale, settingsStore::setTextScale, valueRange = DesktopSettings.TEXT_SCALE)
        }
        Text("BUBBLE", style = RubricStyle, modifier = Modifier.padding(top = Space.row))
        Setting("Size ${settings.bubbleSize}") {
            val sizes = DesktopSettings.BUBBLE_SIZE
            // The stored size is an Int, so the slider runs between the range's ends as floats and
            // each move is rounded before saving, e.g. 47.6 becomes 48.
            Slider(settings.bubbleSize.toFloat(), { settingsStore.setBubbleSize(it.roundToInt()) }, valueRange = sizes.first.toFloat()..sizes.last.toFloat())
        }
        Setting("Opacity while idle ${(settings.bubbleIdleAlpha * 100).roundToInt()}%") {
            Slider(settings.bubbleIdleAlpha, settingsStore::setBubbleIdleAlpha, valueRange = DesktopSettings.IDLE_ALPHA)
        }
        Setting("Snap to the screen edge") { Switch(settings.bubbleSnapToEdge, settingsStore::setBubbleSnapToEdge) }
        Text("LOOKUPS", style = RubricStyle, modifier = Modifier.padding(top = Space.row))
        Setting("Save lookups to the notebook") { Switch(settings.saveLookups, settingsStore::setSaveLookups) }
        Setting("Shortcut") { Text(hotkeyLine, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        OutlinedButton(clearRecent) { Text("Clear recent lookups") }
        if (autostart.available) {
            Text("SYSTEM", style = RubricStyle, modifier = Modifier.padding(top = Space.row))
            // This is read once, when the row first composes; after that only the switch below
            // updates it.
            var on by remember { mutableStateOf(autostart.isOn()) }
            Setting("Start at login") {
                // After asking for the change, the switch re-reads isOn, so it shows what the
                // toggle reports rather than what was asked for.
                Switch(on, { autostart.set(it); on = autostart.isOn() })
            }
        }
        TextButton(openAbout) { Text("About TalsaVel") }
    }
}

/** A setting's label beside its control. */
@Composable
private fun Setting(label: String, control: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 240dp label width lines every control up in one column.
        Text(label, modifier = Modifier.width(240.dp))
        control()
    }
}
