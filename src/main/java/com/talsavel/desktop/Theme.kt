/*
 * Sets up the desktop look: a light and a dark Material color scheme, matching accent palettes,
 * serif and sans text styles, and the LexiTheme wrapper that applies them. LexiTheme resolves the
 * theme choice once into a dark flag that selects both the color scheme and the accent palette, so
 * the two always switch together. Accents travel through a composition local that the accents
 * getter reads, so that getter only yields the dark palette under a dark LexiTheme. AppMark loads
 * the app icon from the classpath.
 */
package com.talsavel.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadXmlImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import org.xml.sax.InputSource

// ─── Lexi — desktop design tokens ───────────────────────────────────────────────

private val Ink = Color(0xFF16191D)
private val Paper = Color(0xFFFAF7F2)
private val PaperRaised = Color(0xFFFFFFFF)
private val Accent = Color(0xFF1C4E6B)
private val AccentDark = Color(0xFF8FBFDC)
private val Muted = Color(0xFF5A636E)
private val Hairline = Color(0xFFE7E1D6)
private val Tint = Color(0xFFF2ECE1)

/**
 * Roles not passed to lightColorScheme keep the Material defaults; the surface container tiers
 * reuse Paper, PaperRaised and Tint instead of new colors.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    secondaryContainer = Color(0xFFE3EDF3),
    onSecondaryContainer = Accent,
    background = Paper,
    onBackground = Ink,
    surface = PaperRaised,
    onSurface = Ink,
    surfaceVariant = Tint,
    onSurfaceVariant = Muted,
    outline = Color(0xFFCFC6B8),
    outlineVariant = Hairline,
    surfaceContainerLowest = PaperRaised,
    surfaceContainerLow = Paper,
    surfaceContainer = Paper,
    surfaceContainerHigh = PaperRaised,
    surfaceContainerHighest = Tint,
)

/**
 * Same roles as LightColors, so switching themes changes every overridden role and no light value
 * leaks into dark mode.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = AccentDark,
    onPrimary = Color(0xFF07131C),
    secondaryContainer = Color(0xFF1B2B36),
    onSecondaryContainer = Color(0xFF9FCBE4),
    background = Color(0xFF11151A),
    onBackground = Color(0xFFE9E5DE),
    surface = Color(0xFF181D23),
    onSurface = Color(0xFFE9E5DE),
    surfaceVariant = Color(0xFF222831),
    onSurfaceVariant = Color(0xFFA6AEB8),
    outline = Color(0xFF3C444E),
    outlineVariant = Color(0xFF2C333C),
    surfaceContainerLowest = Color(0xFF11151A),
    surfaceContainerLow = Color(0xFF151A1F),
    surfaceContainer = Color(0xFF181D23),
    surfaceContainerHigh = Color(0xFF1E242B),
    surfaceContainerHighest = Color(0xFF222831),
)

private val LightAccents = LexiAccents(
    highlight = Color(0xFFF6E7C4),
    onHighlight = Color(0xFF4A3A12),
    exampleTint = Color(0xFFF4F1EA),
    exampleRule = Color(0xFFCFC6B8),
    synonym = Color(0xFFE3EDF3),
    onSynonym = Color(0xFF1C4E6B),
    antonym = Color(0xFFF4E6E2),
    onAntonym = Color(0xFF7A3B2B),
    note = Color(0xFFEAF1E8),
    onNote = Color(0xFF33512F),
    noteRule = Color(0xFF6E9668),
    scrim = Color(0x59000000), // ~35% alpha black
)

/**
 * noteRule is the same color in both palettes; the other fields differ between light and dark.
 */
private val DarkAccents = LexiAccents(
    highlight = Color(0xFF3D3419),
    onHighlight = Color(0xFFF0DFB6),
    exampleTint = Color(0xFF1E242B),
    exampleRule = Color(0xFF3C444E),
    synonym = Color(0xFF1B2B36),
    onSynonym = Color(0xFF9FCBE4),
    antonym = Color(0xFF322220),
    onAntonym = Color(0xFFE0AC9B),
    note = Color(0xFF1C2620),
    onNote = Color(0xFFA9CFA2),
    noteRule = Color(0xFF6E9668),
    scrim = Color(0x8C000000), // ~55% alpha black
)

/**
 * The default is the light palette, so reading accents outside LexiTheme gives light colors. Being
 * static, a new provided value recomposes the whole provided subtree instead of tracking
 * individual readers.
 */
private val LocalAccents = staticCompositionLocalOf { LightAccents }

/** Theme-aware accent palette for the current composition. */
val accents: LexiAccents
    @Composable @ReadOnlyComposable get() = LocalAccents.current

// ─── Display serif styles ───────────────────────────────────────────────────────

val DisplayStyle = TextStyle(
    fontFamily = FontFamily.Serif,
    fontWeight = FontWeight.SemiBold,
    fontSize = 26.sp,
    lineHeight = 30.sp,
    letterSpacing = (-0.6).sp,
)

val HeadwordStyle = TextStyle(
    fontFamily = FontFamily.Serif,
    fontWeight = FontWeight.SemiBold,
    fontSize = 31.sp,
    lineHeight = 35.sp,
    letterSpacing = (-0.4).sp,
)

/**
 * These copies keep the serif family and SemiBold weight of HeadwordStyle and override only size,
 * line height and letter spacing.
 */
val HeadwordCompact: TextStyle = HeadwordStyle.copy(fontSize = 23.sp, lineHeight = 27.sp, letterSpacing = (-0.2).sp)
val ListWordStyle: TextStyle = HeadwordStyle.copy(fontSize = 17.sp, lineHeight = 22.sp, letterSpacing = 0.sp)
val NotebookTitleStyle: TextStyle = HeadwordStyle.copy(fontSize = 19.sp, lineHeight = 24.sp, letterSpacing = (-0.1).sp)

/**
 * No fontFamily is set, so text in this style uses the default family, not the serif.
 */
val RubricStyle = TextStyle(
    fontWeight = FontWeight.Medium,
    fontSize = 11.sp,
    lineHeight = 14.sp,
    letterSpacing = 1.4.sp,
)

val MicroStyle: TextStyle = RubricStyle.copy(fontSize = 9.5.sp, lineHeight = 12.sp, letterSpacing = 1.1.sp)

/**
 * Slots not listed here keep the Material3 default styles.
 */
private val AppTypography = Typography( // UI body in the system sans; serif is reserved for headwords
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 25.sp),
    bodyMedium = TextStyle(fontSize = 14.5.sp, lineHeight = 21.sp),
    bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 19.sp),
    labelSmall = RubricStyle,
)

/**
 * Theme entry point. [theme] picks light, dark or the system setting. [textScale] multiplies the
 * ambient density's font scale, so it composes with the existing scale instead of replacing it.
 */
@Composable
fun LexiTheme(
    theme: ThemeChoice = ThemeChoice.System,
    textScale: Float = 1f,
    content: @Composable () -> Unit,
) {
    // System follows the OS setting on each recomposition; Light and Dark ignore it.
    val dark = when (theme) {
        ThemeChoice.System -> isSystemInDarkTheme()
        ThemeChoice.Light -> false
        ThemeChoice.Dark -> true
    }
    val ambient = LocalDensity.current
    // Only fontScale is multiplied and density is kept, so sp text grows while dp sizes stay
    // fixed. Example: ambient fontScale 1.25 with textScale 1.2 gives 1.5, so bodyLarge at 16.sp
    // is drawn 24 dp tall; textScale 1 leaves the scale unchanged.
    CompositionLocalProvider(
        LocalAccents provides if (dark) DarkAccents else LightAccents,
        LocalDensity provides Density(ambient.density, ambient.fontScale * textScale),
    ) {
        // MaterialTheme sits inside the provider, so it and the content see the scaled density and
        // the chosen accents.
        MaterialTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            typography = AppTypography,
            content = content,
        )
    }
}

@Composable
fun AppMark(size: Dp, tint: Color) {
    // Read here because loadXmlImageVector needs a Density to resolve the vector's dimensions.
    val density = LocalDensity.current
    // remember has no keys, so the vector is parsed once per AppMark instance and kept across
    // recompositions with the density it was first given.
    val vector = remember {
        // getResourceAsStream returns null when the resource is absent, and the !! turns that into
        // a NullPointerException; use closes the stream once parsing finishes.
        Thread.currentThread().contextClassLoader.getResourceAsStream("ic_mark.xml")!!.use {
            loadXmlImageVector(InputSource(it), density)
        }
    }
    // The null content description marks the icon as decorative; Modifier.size applies the same
    // value to width and height.
    Icon(rememberVectorPainter(vector), null, Modifier.size(size), tint)
}
