package com.talsavel.desktop

/** One day's notebook. */
data class Notebook(
    val day: String,
    val title: String,
    val named: Boolean,
    val wordCount: Int,
    val annotated: Int,
    val previewWords: List<String>,
    val lastTouchedAt: Long,
)
