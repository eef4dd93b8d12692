/*
 * Exercises DesktopNotesStore directly on a temp SQLite file, with a movable day and a clock that
 * ticks on every read, so capture order is deterministic. Tests close and reopen the store to show
 * that edits persist, and reach into the file with plain JDBC to add review rows or set
 * user_version. Together they cover captures and repeat lookups, notebook counts and titles,
 * deletes that sweep orphaned reviews, and the read-only and upgrade paths keyed on schema version
 * 7.
 */
package com.talsavel.desktop

import com.talsavel.data.Entry
import com.talsavel.data.Sense
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class NotesStoreTest {
    private val path: Path = Files.createTempDirectory("notes").resolve("sub/notes.db")
    /**
     * A fixed day keeps note days predictable; now grows by one on each read, so no two timestamps
     * tie.
     */
    private var day = LocalDate.of(2026, 5, 30)
    private var now = 1_000L
    /**
     * The sub folder is not created beforehand, so the first open relies on the store making it.
     */
    private fun open() = DesktopNotesStore.open(path, { day }, { now++ })
    private fun sql(statement: String) =
        DriverManager.getConnection("jdbc:sqlite:$path").use { it.createStatement().execute(statement) }
    /**
     * user_version is SQLite's slot for the schema version the store writes.
     */
    private fun version() = DriverManager.getConnection("jdbc:sqlite:$path").use { c ->
        c.createStatement().executeQuery("PRAGMA user_version").use { it.next(); it.getInt(1) }
    }

    private fun entry(id: Long, word: String) =
        Entry(id, word, "noun", "summary of $word", listOf(Sense("$word defined", listOf("a $word here"))))

    @Test
    fun `capture saves the word to today and recent, and a second lookup bumps it`() = runBlocking {
        open().use { store ->
            store.capture(entry(1, "apple"))
            day = day.plusDays(1)
            store.capture(entry(1, "apple"))
            store.capture(entry(2, "book"))
            // A repeat lookup of apple on the next day adds no second note: apple keeps its first
            // day while lookUps rises to 2 and lastSeenDay moves on. Notes come newest day first,
            // so book comes before apple.
            val notes = store.notesBetween("2026-01-01", "2026-12-31")
            assertEquals(listOf("book" to "2026-05-31", "apple" to "2026-05-30"), notes.map { it.word to it.day })
            val apple = notes.single { it.word == "apple" }
            assertEquals(2, apple.lookUps)
            assertEquals("2026-05-31", apple.lastSeenDay)
            // The body joins each sense's definition with its examples after a blank line, each
            // example led by e.g.
            assertEquals("apple defined\n\ne.g. a apple here", apple.body)
            assertEquals(listOf("book", "apple"), store.recent().map { it.word })
            // The recent summary is the first sense's definition, not the entry's own summary
            // field.
            assertEquals("book defined", store.recent().first().summary)
        }
    }

    @Test
    fun `notebooks count words and notes and fall back to the date as title`() = runBlocking {
        open().use { store ->
            store.capture(entry(1, "apple"))
            store.capture(entry(2, "book"))
            val noteId = store.notesFor("2026-05-30").first().noteId
            // The note is trimmed before saving, and a notebook's annotated count counts its notes
            // that carry one.
            store.setUserNote(noteId, "  mine  ")
            val book = store.notebooks().single()
            assertEquals(2, book.wordCount)
            assertEquals(1, book.annotated)
            assertEquals(false, book.named)
            assertEquals(DesktopNotesStore.autoTitle("2026-05-30"), book.title)
            assertEquals(setOf("apple", "book"), book.previewWords.toSet())
            // Renaming trims the title and marks the notebook named, replacing the automatic date
            // title.
            store.renameNotebook("2026-05-30", " Fruit day ")
            assertEquals("Fruit day" to true, store.notebooks().single().let { it.title to it.named })
            assertEquals((2 to 2), store.counts())
        }
    }

    @Test
    fun `edits survive a reopen and deleting sweeps the reviews left without a note`() = runBlocking {
        open().use { store ->
            store.capture(entry(1, "apple"))
            store.capture(entry(2, "book"))
            day = day.plusDays(1)
            store.capture(entry(3, "cloud"))
        }
        // The store is closed here, so raw rows give every captured word a review to test the
        // sweep.
        sql("INSERT INTO reviews (word_id) VALUES (1), (2), (3)")
        open().use { store ->
            val apple = store.notesFor("2026-05-30").single { it.word == "apple" }
            store.setUserNote(apple.noteId, "red")
            store.deleteNote(store.notesFor("2026-05-30").single { it.word == "book" }.noteId)
            store.deleteNotebook("2026-05-31")
            store.clearRecent()
        }
        open().use { store ->
            assertEquals(listOf("apple" to "red"), store.notesBetween("2000-01-01", "2999-01-01").map { it.word to it.userNote })
            assertEquals(listOf("2026-05-30"), store.notebooks().map { it.day })
            assertTrue(store.recent().isEmpty())
            // A blank note is saved as an empty string.
            store.setUserNote(store.notesFor("2026-05-30").single().noteId, "  ")
            assertEquals("", store.notesFor("2026-05-30").single().userNote)
        }
        DriverManager.getConnection("jdbc:sqlite:$path").use { c ->
            c.createStatement().executeQuery("SELECT word_id FROM reviews").use { assertTrue(it.next()); assertEquals(1, it.getInt(1)); assertTrue(!it.next()) }
        }
    }

    @Test
    fun `a file newer than version 7 opens read-only and capture drops the word`() = runBlocking {
        // A version above 7 opens read-only: capture quietly stores nothing, renaming throws
        // IllegalStateException, reads still work, and the version stays at 8.
        open().use { it.capture(entry(1, "apple")) }
        sql("PRAGMA user_version = 8")
        open().use { store ->
            assertTrue(store.readOnly)
            store.capture(entry(2, "book"))
            assertFailsWith<IllegalStateException> { store.renameNotebook("2026-05-30", "x") }
            assertEquals(listOf("apple"), store.notesFor("2026-05-30").map { it.word })
        }
        assertEquals(8, version())
    }

    @Test
    fun `a file below version 7 is brought to 7`() = runBlocking {
        // An empty file stamped with version 3 has no tables; opening it upgrades it to 7 and
        // leaves it writable.
        Files.createDirectories(path.parent)
        sql("PRAGMA user_version = 3")
        open().use { store ->
            assertEquals(false, store.readOnly)
            store.capture(entry(1, "apple"))
            assertEquals(1, store.notebooks().single().wordCount)
        }
        assertEquals(7, version())
    }
}
