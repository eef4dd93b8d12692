package com.talsavel.desktop

/** One day's notebook. */
data class Notebook(
    val day: String,
    val title: String,
    val renamed: Boolean,
    val wordCount: Int,
    val noteCount: Int,
    val preview: List<String>,
    val updatedAt: Long,
)
