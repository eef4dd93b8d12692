package com.talsavel.desktop

/**
 * What the notebook page displays: the notebooks, the selected one and its
 * notes, the recent lookups, and the load, error and read-only flags.
 */
data class NotebookState(
    val books: List<Notebook> = emptyList(),
    val selected: String? = null,
    val notes: List<Note> = emptyList(),
    val showingRecent: Boolean = false,
    val recent: List<RecentLookup> = emptyList(),
    val loaded: Boolean = false,
    val error: String? = null,
    val readOnly: Boolean = false,
)
