package com.talsavel.desktop

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Accent colours for highlights, examples, synonyms, antonyms, notes and the scrim. */
@Immutable
data class LexiAccents(
    val highlight: Color,
    val onHighlight: Color,
    val exampleTint: Color,
    val exampleRule: Color,
    val synonym: Color,
    val onSynonym: Color,
    val antonym: Color,
    val onAntonym: Color,
    val note: Color,
    val onNote: Color,
    val noteRule: Color,
    val scrim: Color,
)
