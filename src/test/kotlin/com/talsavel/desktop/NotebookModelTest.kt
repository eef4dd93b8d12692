/*
 * Drives NotebookModel and its exporter against a real DesktopNotesStore in a temp SQLite file,
 * waiting on the state flow for each expected change. withStore opens the store with a movable
 * day, runs the model's coroutines in a scope of their own and cancels that scope before the store
 * closes. Together the tests cover selection after reloads and deletes, note edits and drafts,
 * errors surfacing in the state, and both export formats read back from disk.
 */
package com.talsavel.desktop

import com.talsavel.data.Entry
import com.talsavel.data.Sense
import java.nio.file.Files
import java.sql.DriverManager
import java.time.LocalDate
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.dhatim.fastexcel.reader.ReadableWorkbook

class NotebookModelTest {
    private val path = Files.createTempDirectory("book").resolve("notes.db")
    /**
     * The store reads this through the lambda given to open, so moving day before a capture files
     * that word under a different notebook.
     */
    private var day = LocalDate.now()

    /**
     * The timeout turns a state that never arrives into a failure instead of a hang in one of the
     * first { } waits; cancelling in finally stops the model's coroutines before use closes the
     * store under them.
     */
    private fun withStore(block: suspend (DesktopNotesStore, CoroutineScope) -> Unit) = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        DesktopNotesStore.open(path, { day }).use { store ->
            try {
                withTimeout(10_000) { block(store, scope) }
            } finally {
                scope.cancel()
            }
        }
    }

    private suspend fun DesktopNotesStore.add(id: Long, word: String) =
        capture(Entry(id, word, "noun", null, listOf(Sense("$word means this", emptyList()))))

    /**
     * Uses the day string as both the day and the title; only identity and order matter to
     * selectionAfter here.
     */
    private fun book(day: String) = Notebook(day, day, false, 1, 0, emptyList(), 0)

    @Test
    fun `selectionAfter keeps the selection, or moves to the notebook at its old place`() {
        val (x, y, z) = listOf(book("x"), book("y"), book("z"))
        // A selection still present stays, even after reordering. When y at index 1 goes, the
        // notebook now at index 1 (z) takes over; with only x left, index 1 is past the end and x
        // is picked.
        assertEquals("y", NotebookModel.selectionAfter(listOf(x, y, z), listOf(z, y), "y"))
        assertEquals("z", NotebookModel.selectionAfter(listOf(x, y, z), listOf(x, z), "y"))
        assertEquals("x", NotebookModel.selectionAfter(listOf(x, y), listOf(x), "y"))
        // With no previous selection the first notebook is chosen, and an empty list gives null.
        assertEquals("x", NotebookModel.selectionAfter(emptyList(), listOf(x, z), null))
        assertEquals(null, NotebookModel.selectionAfter(listOf(x), emptyList(), "x"))
    }

    @Test
    fun `reload selects a day, a note edit shows at once, and a deleted day moves the selection`() = withStore { store, scope ->
        store.add(1, "apple")
        // Apple lands on today and book on yesterday, giving two notebooks; refresh selects
        // today's.
        day = day.minusDays(1)
        store.add(2, "book")
        val model = NotebookModel(store, scope)
        model.refresh()
        val loaded = model.state.first { it.loaded }
        assertEquals(LocalDate.now().toString(), loaded.selected)
        assertEquals(listOf("apple"), loaded.notes.map { it.word })

        // The note is stored trimmed, and the notebook's annotated count reaching 1 is the sign
        // that the reload after the edit has landed.
        model.setUserNote(loaded.notes.single().noteId, " crisp ")
        assertEquals("crisp", model.state.first { it.books.first().annotated == 1 }.notes.single().userNote)

        // Deleting the selected day leaves yesterday as the only notebook, and the selection and
        // note list move to it.
        model.deleteNotebook(LocalDate.now().toString())
        val after = model.state.first { it.books.size == 1 }
        assertEquals(day.toString(), after.selected)
        assertEquals(listOf("book"), after.notes.map { it.word })
    }

    @Test
    fun `a failed change shows as the error, and drafts are flushed on quit`() = withStore { store, scope ->
        store.add(1, "apple")
        val model = NotebookModel(store, scope)
        model.refresh()
        val noteId = model.state.first { it.loaded }.notes.single().noteId
        // draft holds the text without writing it; flush is what puts it in the store, which is
        // why quitting must call it.
        model.draft(noteId, "held")
        model.flush()
        assertEquals("held", store.notesFor(day.toString()).single().userNote)

        // Dropping the table behind the store's back makes the next change fail, and the failure
        // shows up as a prefixed error message in the state instead of being thrown.
        DriverManager.getConnection("jdbc:sqlite:$path").use { it.createStatement().execute("DROP TABLE notes") }
        model.rename(day.toString(), "Fruit")
        assertTrue(model.state.first { it.error != null }.error!!.startsWith("Could not rename the notebook: "))
        model.dismissError()
        assertEquals(null, model.state.value.error)
    }

    @Test
    fun `ExportModel saves both formats, each read back`() = withStore { store, scope ->
        store.add(1, "apple")
        store.add(2, "book")
        store.setUserNote(store.notesFor(day.toString()).first { it.word == "book" }.noteId, "my note")
        // With two words and one user note, the range labels carry the count for today and the
        // last week, and the default file name is built from the day with the xlsx extension.
        val export = NotebookModel(store, scope).exporter()
        val picked = export.state.first { it.wordCount != null }
        assertEquals(listOf("Today (2)", "Last 7 days (2)", DesktopNotesStore.autoTitle(day.toString()), "All notes"), picked.ranges.map { it.label })
        assertEquals(2 to 1, picked.wordCount to picked.noteCount)
        assertEquals("talsavel-$day.xlsx", picked.suggestedFileName)

        val dir = Files.createTempDirectory("out")
        // save returns a job that join waits on; the missing folder a is created on the way. In
        // the sheet, row 0 holds headers, column 2 the word and column 5 the user note.
        export.save(dir.resolve("a/words.xlsx")).join()
        assertEquals("Saved 2 words to ${dir.resolve("a/words.xlsx")}", export.state.value.message)
        ReadableWorkbook(dir.resolve("a/words.xlsx").toFile()).use { book ->
            val rows = book.firstSheet.read()
            assertEquals("Word", rows[0].getCellText(2))
            assertEquals(setOf("apple", "book"), rows.drop(1).map { it.getCellText(2) }.toSet())
            assertEquals("my note", rows.drop(1).single { it.getCellText(2) == "book" }.getCellText(5))
        }

        // Markdown groups notes under a heading of title and day, and puts the user note on an
        // indented line below its word.
        export.pickFormat(DesktopExportFormat.Markdown)
        export.save(dir.resolve("words.md")).join()
        val text = dir.resolve("words.md").readText()
        assertTrue(text.contains("## ${DesktopNotesStore.autoTitle(day.toString())} ($day)"))
        assertTrue(text.contains("- **book** _noun_: book means this\n  - Your note: my note\n"))

        // words.md is now a regular file, so writing beneath it fails; the model reports this
        // through message and failed rather than throwing.
        export.save(dir.resolve("words.md/inside.md")).join()
        assertNotNull(export.state.value.message)
        assertTrue(export.state.value.failed)
    }
}
