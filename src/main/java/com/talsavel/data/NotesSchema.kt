package com.talsavel.data

/** The layout of `notes.db` at schema version 7, the only layout this build knows. */
object NotesSchema {
    const val VERSION = 7

    /** The statements that lay out a new file at version 7. */
    fun create(): List<String> = listOf(
        "CREATE TABLE IF NOT EXISTS notebooks (day TEXT PRIMARY KEY, title TEXT NOT NULL DEFAULT '', " +
            "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS notes (note_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "word_id INTEGER NOT NULL UNIQUE, word TEXT NOT NULL, part_of_speech TEXT NOT NULL DEFAULT '', " +
            "title TEXT NOT NULL DEFAULT '', body TEXT NOT NULL DEFAULT '', user_note TEXT NOT NULL DEFAULT '', " +
            "day TEXT NOT NULL, last_seen_day TEXT NOT NULL, look_ups INTEGER NOT NULL DEFAULT 1, " +
            "edited INTEGER NOT NULL DEFAULT 0, source TEXT NOT NULL DEFAULT 'lookup', " +
            "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)",
        "CREATE INDEX IF NOT EXISTS notes_day ON notes (day)",
        "CREATE TABLE IF NOT EXISTS recent (word_id INTEGER PRIMARY KEY, word TEXT NOT NULL, " +
            "part_of_speech TEXT NOT NULL DEFAULT '', summary TEXT NOT NULL DEFAULT '', at INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS reviews (word_id INTEGER NOT NULL)",
    )

    /**
     * The steps from [from] up to [to]. No older layout is known here, so the one honest step is
     * to lay out whatever of version 7 is missing; tables already there are left as they are.
     */
    @Suppress("UNUSED_PARAMETER")
    fun upgrade(from: Int, to: Int, now: Long): List<String> = if (from < to) create() else emptyList()
}
