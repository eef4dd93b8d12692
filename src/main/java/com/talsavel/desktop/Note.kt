/*
 * Holds one saved word note as an immutable value, with two flags computed on each read.
 */
package com.talsavel.desktop

data class Note(
    val noteId: Long, val wordId: Long, val word: String, val partOfSpeech: String,
    val title: String, val body: String, val userNote: String, val day: String,
    val lastSeenDay: String, val lookUps: Int, val updatedAt: Long,
    val source: String = DesktopNotesStore.SOURCE_LOOKUP,
) {
    /**
     * Whitespace-only notes count as having none.
     */
    val hasUserNote get() = userNote.isNotBlank()
    /**
     * False under the default lookup source; only quiz-sourced notes count.
     */
    val discovered get() = source == DesktopNotesStore.SOURCE_QUIZ
}
