package com.talsavel.desktop

import kotlin.ranges.ClosedFloatingPointRange

/**
 * The desktop's small settings model: appearance, the bubble's size/opacity/edge-snap and
 * whether lookups are saved.
 *
 * This class only names the defaults, the valid ranges, and the one rule beyond clamping:
 * a bubble can never be invisible when it fades while idle, because the idle alpha has a floor.
 */
data class DesktopSettings(
    val theme: ThemeChoice = ThemeChoice.System,
    val textScale: Float = 1.0f,
    val bubbleSize: Int = 54,
    val bubbleIdleAlpha: Float = 1.0f,
    val bubbleSnapToEdge: Boolean = true,
    val saveLookups: Boolean = true,
) {
    /**
     * Clamps every numeric field into its valid range, so an out-of-range stored value
     * shrinks to the nearest sane value instead of being used as is.
     */
    fun clamped(): DesktopSettings {
        // Only the three numeric fields change, while theme and the two flags pass through. For
        // example, textScale 2.0 becomes 1.4, bubbleSize 100 becomes 80 and idle alpha 0.1 becomes
        // 0.4.
        return copy(
            // NaN survives coerceIn (it's "never in range"), so it falls back to a
            // safe value before clamping; ±Infinity is caught by coerceIn directly.
            textScale = clampOr(textScale, TEXT_SCALE, 1f),
            bubbleSize = bubbleSize.coerceIn(BUBBLE_SIZE),
            bubbleIdleAlpha = clampOr(bubbleIdleAlpha, IDLE_ALPHA, 1f),
        )
    }

    companion object {
        val TEXT_SCALE = 0.85f..1.4f
        val BUBBLE_SIZE = 40..80
        val IDLE_ALPHA = 0.4f..1.0f

        /**
         * Both Float fields go through this so their NaN handling stays identical. The ranges are
         * closed, so both ends are valid values.
         */
        private fun clampOr(value: Float, range: ClosedFloatingPointRange<Float>, fallback: Float) =
            if (value.isNaN()) fallback else value.coerceIn(range)
    }
}

/**
 * The hotkey text shown as the Settings shortcut hint. Windows shows the exact chord (or that
 * another app already holds it); on Linux the user binds a shortcut to the lookup command, so
 * [hotkeyTaken] is not used there and the bind hint is shown instead.
 */
fun hotkeyHint(os: Os, hotkeyTaken: Boolean, env: Map<String, String>): String =
    when (os) {
        Os.WINDOWS ->
            if (hotkeyTaken) "Ctrl+Alt+D is used by another app" else "Ctrl+Alt+D"
        // A blank FLATPAK_ID counts as absent and falls back to the fixed install path.
        Os.LINUX -> "Bind a keyboard shortcut to: ${
            env["FLATPAK_ID"]?.takeIf { !it.isBlank() }?.let { "flatpak run $it lookup" }
                ?: "/opt/talsavel/bin/talsavel lookup"
        }"
    }

/**
 * The "look a word up from any program" hint shown under Settings' shortcut row. On Windows,
 * when another app holds Ctrl+Alt+D, it points to looking words up here or from the bubble
 * instead of just saying "taken".
 */
fun lookUpFootLine(os: Os, hotkeyTaken: Boolean, env: Map<String, String>): String =
    when (os) {
        Os.WINDOWS ->
            if (hotkeyTaken) "Ctrl+Alt+D is used by another app, so look words up here or from the bubble."
            else "From any program: select a word, then press Ctrl+Alt+D."
        // This reuses the Linux hint and strips its lead-in, so both must keep that exact prefix,
        // or the whole sentence gets embedded. hotkeyTaken has no effect here.
        Os.LINUX ->
            "From any program: select a word, then press the shortcut you bound to " +
                hotkeyHint(os, hotkeyTaken, env).removePrefix("Bind a keyboard shortcut to: ") +
                " (Settings › System)."
    }
