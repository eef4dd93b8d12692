package com.talsavel.desktop

import com.talsavel.data.Entry
import com.talsavel.data.NotesSchema
import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Properties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The desktop's handle on `notes.db` — the notebook and the recent feed.
 *
 * The schema itself comes from [NotesSchema]; this store only opens, migrates and
 * queries the file.
 */
class DesktopNotesStore private constructor(
    private val connection: Connection,
    /**
     * `user_version` named a schema newer than this build's. The file is then opened
     * read-only rather than migrated, and every write fails.
     */
    val readOnly: Boolean,
    /** What "today" is; injectable so a test can fix the date. */
    private val today: () -> LocalDate,
    /** The wall clock, in epoch ms; injectable so a test can fix the time. */
    private val clock: () -> Long,
) : Closeable {

    // One JDBC connection is not safe to interleave, so every read and write takes this lock.
    private val lock = Any()

    /**
     * Saves [entry] to today's notebook and to the recent feed. A word that already has a
     * note gets its look-up count bumped instead of a second note.
     *
     * Never throws on a failed save: a save failure must not take the look-up UI down with it.
     */
    suspend fun capture(entry: Entry) {
        // The read-only error from write is caught here too, so on a newer file a capture is
        // logged and dropped.
        try {
            write {
                // Day and time are taken once, so the notebook, note and recent row all carry the
                // same values.
                val day = today().toString()
                val now = clock()
                transaction {
                    // The day's notebook springs into being with its first note. INSERT OR
                    // IGNORE because an existing notebook — named or not — is not this
                    // function's to touch.
                    exec(
                        "INSERT OR IGNORE INTO notebooks (day, title, created_at, updated_at) " +
                            "VALUES (?, '', ?, ?)",
                        day, now, now,
                    )
                    // The same word again is not a new line — it is the line being looked up
                    // once more. The user's own writing needs no touching.
                    val bumped = exec(
                        "UPDATE notes " +
                            "   SET look_ups = look_ups + 1, last_seen_day = ?, updated_at = ? " +
                            " WHERE word_id = ?",
                        day, now, entry.wordId,
                    )
                    // The UPDATE matches on word_id alone, across every day, so a word first noted
                    // on an earlier day stays in that day's notebook and only its last_seen_day
                    // moves. Today's notebook row is still created above, so a day can exist with
                    // zero notes.
                    if (bumped == 0) {
                        exec(
                            "INSERT OR IGNORE INTO notes " +
                                "(word_id, word, part_of_speech, title, body, user_note, " +
                                "day, last_seen_day, look_ups, edited, source, created_at, updated_at) " +
                                "VALUES (?, ?, ?, ?, ?, '', ?, ?, 1, 0, ?, ?, ?)",
                            entry.wordId, entry.word, entry.partOfSpeech, entry.word,
                            defaultBody(entry), day, day, SOURCE_LOOKUP, now, now,
                        )
                    }
                    exec(
                        "INSERT OR REPLACE INTO recent " +
                            "(word_id, word, part_of_speech, summary, at) " +
                            "VALUES (?, ?, ?, ?, ?)",
                        entry.wordId, entry.word, entry.partOfSpeech, oneLine(entry), now,
                    )
                }
            }
        } catch (e: CancellationException) {
            // This catch must stay above the Exception one, because CancellationException is
            // itself an Exception and would otherwise be swallowed.
            throw e // the scope was cancelled; abandon the write, do not swallow it
        } catch (e: Exception) {
            // Losing a save costs one word; losing the look-up UI would cost every look-up.
            System.err.println("TalsaVel: could not save '${entry.word}' to the notebook: $e")
        }
    }

    /**
     * Every notebook, newest day first, with how many notes it holds, how many of those
     * carry the user's own note, and a few of its words.
     */
    suspend fun notebooks(): List<Notebook> = read {
        // COUNT(w.note_id) skips the all-null row the LEFT JOIN gives an empty notebook, so that
        // notebook counts 0, not 1. The notebook's own updated_at is used only when it has no
        // notes; a rename does not change lastTouchedAt of a notebook with notes.
        query(
            """SELECT n.day,
                      n.title,
                      COUNT(w.note_id),
                      COALESCE(SUM(CASE WHEN w.user_note <> '' THEN 1 ELSE 0 END), 0),
                      MAX(COALESCE(w.updated_at, n.updated_at))
                 FROM notebooks n
                 LEFT JOIN notes w ON w.day = n.day
                GROUP BY n.day
                ORDER BY n.day DESC""",
        ).map { r ->
            val day = r[0] as String
            val title = (r[1] as String?).orEmpty()
            Notebook(
                day = day,
                title = title.ifBlank { autoTitle(day) },
                named = title.isNotBlank(),
                wordCount = intAt(r, 2),
                annotated = intAt(r, 3),
                previewWords = previewWords(day),
                lastTouchedAt = longAt(r, 4),
            )
        }
    }

    /** A handful of a notebook's words, most recently touched first. Headwords only. */
    private fun previewWords(day: String, limit: Int = 5): List<String> =
        query("SELECT word FROM notes WHERE day = ? ORDER BY updated_at DESC LIMIT $limit", day)
            .map { it[0] as String }

    /** Name (or rename) a day. A blank title returns the day to its date. */
    suspend fun renameNotebook(day: String, title: String): Unit = write {
        // A blank title is stored as '', which readers show as the date. A day with no notebook
        // row is left unchanged.
        exec(
            "UPDATE notebooks SET title = ?, updated_at = ? WHERE day = ?",
            title.trim(), clock(), day,
        )
    }

    /** Delete a day's notebook with all its notes, and any reviews left without a note.
     *  The recent feed is a separate thing and stays as it is. */
    suspend fun deleteNotebook(day: String): Unit = write {
        // Notes go before the review sweep, so the NOT IN subquery sees only the notes that
        // remain.
        transaction {
            exec("DELETE FROM notes WHERE day = ?", day)
            exec("DELETE FROM notebooks WHERE day = ?", day)
            exec("DELETE FROM reviews WHERE word_id NOT IN (SELECT word_id FROM notes)")
        }
    }

    /** Every note a day holds, newest first — the notebook itself. */
    suspend fun notesFor(day: String): List<Note> = read {
        notes("WHERE day = ? ORDER BY updated_at DESC", day)
    }

    /** Write, rewrite, or (on blank) erase the user's own note on an entry. */
    suspend fun setUserNote(noteId: Long, text: String): Unit = write {
        // Clearing the note also clears the edited flag.
        exec(
            "UPDATE notes SET user_note = ?, edited = ?, updated_at = ? WHERE note_id = ?",
            text.trim(), if (text.isBlank()) 0 else 1, clock(), noteId,
        )
    }

    /** Take a word off the list. The recent feed keeps its entry. */
    suspend fun deleteNote(noteId: Long): Unit = write {
        exec("DELETE FROM notes WHERE note_id = ?", noteId)
        // Reviews whose word no longer has any note go with it.
        exec("DELETE FROM reviews WHERE word_id NOT IN (SELECT word_id FROM notes)")
    }

    /**
     * The notes across a range of days, inclusive; newest day first, and ascending by
     * word within each day.
     */
    suspend fun notesBetween(from: String, to: String): List<Note> = read {
        // Days are ISO yyyy-MM-dd strings, so string comparison orders them by date; both ends are
        // inclusive.
        notes(
            "WHERE day >= ? AND day <= ? ORDER BY day DESC, word COLLATE NOCASE ASC",
            from, to,
        )
    }

    /** Every notebook's title by day; an unnamed notebook gets its date as title. */
    suspend fun notebookTitles(): Map<String, String> = read {
        query("SELECT day, title FROM notebooks")
            .associate { r ->
                val day = r[0] as String
                val title = (r[1] as String?).orEmpty()
                day to title.ifBlank { autoTitle(day) }
            }
    }

    /** Days that have any notes at all, newest first. */
    suspend fun daysWithNotes(): List<String> = read {
        query("SELECT DISTINCT day FROM notes ORDER BY day DESC").map { it[0] as String }
    }

    /** The recent feed, newest first, at most [limit] entries. */
    suspend fun recent(limit: Int = 40): List<RecentLookup> = read {
        query(
            "SELECT word_id, word, part_of_speech, summary, at FROM recent " +
                "ORDER BY at DESC LIMIT $limit",
        ).map { r ->
            RecentLookup(
                wordId = longAt(r, 0),
                word = r[1] as String,
                partOfSpeech = r[2] as String,
                summary = r[3] as String,
                lookedUpAt = longAt(r, 4),
            )
        }
    }

    /** Empty the recent log. The notebook is untouched by this. */
    suspend fun clearRecent(): Unit = write {
        exec("DELETE FROM recent")
    }

    /** Notes dated today, and notes dated within the trailing seven days. */
    suspend fun counts(): Pair<Int, Int> = read {
        val today = today()
        val onDay = { d: LocalDate ->
            intAt(query("SELECT COUNT(*) FROM notes WHERE day = ?", d.toString()).single(), 0)
        }
        // Seven days counting today: if today is the 10th, this counts the 4th through the 10th.
        // Days after today are also counted.
        val thisWeek = intAt(
            query(
                "SELECT COUNT(*) FROM notes WHERE day >= ?",
                today.minusDays(6).toString(),
            ).single(),
            0,
        )
        onDay(today) to thisWeek
    }

    /**
     * Taking the lock makes close wait for any read or write in progress.
     */
    override fun close() = synchronized(lock) { connection.close() }

    /** The notes matching [clause], which is appended after `FROM notes`. */
    private fun notes(clause: String, vararg args: Any?): List<Note> =
        query(
            """
            SELECT note_id, word_id, word, part_of_speech, title, body, user_note,
                   day, last_seen_day, look_ups, updated_at, source
              FROM notes $clause
            """.trimIndent(),
            *args,
        ).map { r ->
            Note(
                noteId = longAt(r, 0),
                wordId = longAt(r, 1),
                word = r[2] as String,
                partOfSpeech = r[3] as String,
                title = r[4] as String,
                body = r[5] as String,
                userNote = r[6] as String,
                day = r[7] as String,
                lastSeenDay = r[8] as String,
                lookUps = intAt(r, 9),
                updatedAt = longAt(r, 10),
                source = r[11] as String,
            )
        }

    /* ---- executor ----------------------------------------------------------------- */

    private suspend fun <T> read(block: () -> T): T =
        withContext(Dispatchers.IO) { synchronized(lock) { block() } }

    private suspend fun <T> write(block: () -> T): T =
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                // This message names version 7; keep it in step with migrate and open.
                if (readOnly) error("notes.db was written by a newer TalsaVel (user_version above 7); this build only reads it")
                block()
            }
        }

    /** Runs [block] in one transaction on this store's connection. */
    private fun <T> transaction(block: () -> T): T = inTransaction(connection, block)

    private fun exec(sql: String, vararg args: Any?): Int = exec(connection, sql, *args)

    private fun query(sql: String, vararg args: Any?): List<Array<Any?>> =
        connection.prepareStatement(sql).use { s ->
            args.forEachIndexed { i, a -> s.setObject(i + 1, a) }
            s.executeQuery().use { rs ->
                val width = rs.metaData.columnCount
                buildList {
                    // Rows are copied out before the result set closes. JDBC columns are 1-based,
                    // the array is 0-based.
                    while (rs.next()) add(Array<Any?>(width) { c -> rs.getObject(c + 1) })
                }
            }
        }

    /**
     * A SQL NULL, such as MAX over no rows, reads as 0. Number is used because the driver may
     * return Integer or Long.
     */
    private fun longAt(row: Array<Any?>, i: Int) = (row[i] as Number?)?.toLong() ?: 0L

    private fun intAt(row: Array<Any?>, i: Int) = (row[i] as Number?)?.toInt() ?: 0

    companion object {
        /** The [Note.source] of a note saved by a look-up. */
        const val SOURCE_LOOKUP = "lookup"

        /** The [Note.source] of a note saved from a quiz. */
        const val SOURCE_QUIZ = "quiz"

        /** Dwell time, in milliseconds. */
        const val DWELL_MS = 3_000L

        /**
         * No locale is given, so day and month names follow the default locale.
         */
        private val AUTO_TITLE = DateTimeFormatter.ofPattern("EEEE, d MMMM")

        /** A day's date as a title ("Saturday, 30 May"); [day] itself if it doesn't parse. */
        fun autoTitle(day: String): String =
            runCatching { LocalDate.parse(day).format(AUTO_TITLE) }.getOrDefault(day)

        /**
         * What a fresh note's body holds: the definition and, when there is one, the first
         * example.
         */
        fun defaultBody(entry: Entry): String {
            val sense = entry.primarySense
            val definition = sense?.simpleDefinition?.takeIf { it.isNotBlank() }
                ?: entry.shortSummary?.takeIf { it.isNotBlank() }
            val example = sense?.examples?.firstOrNull()?.takeIf { it.isNotBlank() }
                ?.let { "e.g. $it" }
            // With both parts this is "definition", a blank line, then "e.g. example". With
            // neither it is the empty string.
            return listOfNotNull(definition, example).joinToString("\n\n")
        }

        /** The recent feed's one-line summary of an entry. */
        private fun oneLine(entry: Entry): String =
            (entry.primarySense?.simpleDefinition ?: entry.shortSummary)
                .orEmpty().trim()

        /**
         * Brings the file to schema version 7: creates the tables on a new file, applies
         * [NotesSchema]'s missing steps on an older one, all in one transaction. The version
         * is read inside that transaction, and it is what this returns.
         */
        private fun migrate(db: Connection, now: Long): Int = inTransaction(db) {
            // SQLite reports 0 for a file that has never had user_version set, which is how a new
            // file is told apart.
            val version = db.prepareStatement("PRAGMA user_version").use { s ->
                s.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
            }
            // A file ahead of this build is left alone; [open] reopens it read-only.
            val steps = when {
                version == 0 -> NotesSchema.create()
                version < NotesSchema.VERSION -> NotesSchema.upgrade(version, NotesSchema.VERSION, now)
                else -> emptyList()
            }
            for (statement in steps) exec(db, statement)
            // user_version is written only when steps ran; a file already at 7 commits an empty
            // transaction and stays as it is.
            if (steps.isNotEmpty()) exec(db, "PRAGMA user_version = 7")
            version
        }

        /** Run [block] inside a transaction on [db], rolling back if it throws. */
        private fun <T> inTransaction(db: Connection, block: () -> T): T {
            // finally restores autocommit, so the single-statement writes elsewhere on this
            // connection commit on their own again.
            db.autoCommit = false
            return try {
                val out = block()
                db.commit()
                out
            } catch (e: Throwable) {
                db.rollback()
                throw e
            } finally {
                db.autoCommit = true
            }
        }

        /** Execute one statement with bound parameters; returns the update count. */
        private fun exec(db: Connection, sql: String, vararg args: Any?): Int =
            db.prepareStatement(sql).use { s ->
                args.forEachIndexed { i, a -> s.setObject(i + 1, a) }
                s.executeUpdate()
            }

        /**
         * Open notes.db, creating its directory and schema on first contact and upgrading
         * an older file in place; a file newer than this build is opened read-only (see
         * [readOnly]).
         */
        fun open(
            path: Path,
            today: () -> LocalDate = { LocalDate.now() },
            clock: () -> Long = System::currentTimeMillis,
        ): DesktopNotesStore {
            // createDirectories does nothing when the directory already exists.
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val url = "jdbc:sqlite:${path.toAbsolutePath()}"

            // This connection is either handed to the store or closed; it is never left open.
            val migrating = DriverManager.getConnection(url)
            val onDisk = try {
                // clock() is passed in so an upgrade step's timestamps follow the injected clock.
                migrate(migrating, clock())
            } catch (e: Exception) {
                migrating.close()
                throw e
            }

            // The version returned is the one read before migrating, so a fresh file (0) or an
            // older one (below 7) keeps the read-write connection just upgraded; only a file above
            // 7 is reopened.
            if (onDisk <= NotesSchema.VERSION) return DesktopNotesStore(migrating, false, today, clock)
            migrating.close()
            // sqlite-jdbc maps open_mode=1 to SQLITE_OPEN_READONLY.
            val ro = DriverManager.getConnection(
                url,
                Properties().apply { setProperty("open_mode", "1") },
            )
            return DesktopNotesStore(ro, true, today, clock)
        }
    }
}
