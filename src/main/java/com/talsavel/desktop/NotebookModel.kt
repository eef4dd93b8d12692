package com.talsavel.desktop

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The notebook's state and everything you can do to it.
 *
 * Every action here is a call to [DesktopNotesStore]; the model itself opens and parses nothing.
 */
class NotebookModel(internal val store: DesktopNotesStore, private val scope: CoroutineScope) {

    private val _state = MutableStateFlow(NotebookState(readOnly = store.readOnly))
    val state: StateFlow<NotebookState> = _state.asStateFlow()

    // Changes are serialized: each one runs under this lock, in the order it was asked for.
    private val serial = Mutex()

    /**
     * Unsaved note edits, keyed by note; [flush] saves them when the window closes.
     */
    internal val drafts = ConcurrentHashMap<Long, String>()
    /**
     * Volatile because flush() sets it on the closing thread while saves read it inside scope.
     */
    @Volatile private var flushed = false


    /** One serialized change in [scope]; a failure is shown as the state's error. */
    private fun run(what: String, block: suspend () -> Unit) {
        scope.launch {
            serial.withLock {
                try {
                    block()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a cancelled scope ends the change instead of
                    // showing up as an error.
                    throw e
                } catch (e: Exception) {
                    // A message-less exception still gives a readable reason, such as its class
                    // name.
                    val why = e.message ?: e.javaClass.simpleName
                    _state.update { it.copy(error = "Could not $what: $why") }
                }
            }
        }
    }

    /** Re-read the books from the database and reconcile the selection. */
    fun refresh() = run("read the notebook") { reload() }

    private suspend fun reload() {
        val before = _state.value
        val fresh = store.notebooks()
        val selected = selectionAfter(before.books, fresh, before.selected)
        val notes = if (selected == null) {
            emptyList()
        } else {
            val incoming = store.notesFor(selected).orEmpty()
            // Reading order is kept only when the same notebook stays selected.
            if (selected == before.selected) keepOrder(before.notes, incoming) else incoming
        }
        // Recent lookups are re-read only while they are shown.
        val recent = if (before.showingRecent) store.recent() else before.recent
        _state.update {
            it.copy(
                books = fresh, selected = selected, notes = notes,
                recent = recent, loaded = true,
            )
        }
    }

    /** Open a notebook's words. */
    fun select(day: String) = run("open that notebook") {
        val notes = store.notesFor(day)
        _state.update { it.copy(selected = day, notes = notes, showingRecent = false) }
    }

    /** Leave the recent-lookups view for the notebook's days. */
    fun showDays() = run("read the notebook") {
        // Clear showingRecent first, so reload() does not re-read the recent lookups.
        _state.update { it.copy(showingRecent = false) }
        reload()
    }

    /**
     * Re-read the recent lookups without touching the rest of the view.
     */
    fun refreshRecent() = run("read the recent lookups") {
        val recent = store.recent()
        _state.update { it.copy(recent = recent) }
    }

    /** Show the recent lookups. The read goes through [run], so it is serialized with the other
     *  changes. */
    fun showRecent() = run("read the recent lookups") {
        val recent = store.recent()
        _state.update { it.copy(showingRecent = true, recent = recent) }
    }

    /** Rename a notebook's title. */
    fun rename(day: String, title: String) = run("rename the notebook") {
        store.renameNotebook(day, title)
        reload()
    }

    /** Delete a notebook and every note in it. */
    fun deleteNotebook(day: String) = run("delete the notebook") {
        store.deleteNotebook(day)
        reload()
    }

    /** Set or clear your note. Do not reload the whole window just to show one edit. */
    fun setUserNote(noteId: Long, text: String) = run("save your note") {
        // Once flush() has started, a queued save does nothing and leaves its draft for flush() to
        // write.
        if (flushed) return@run
        store.setUserNote(noteId, text)
        // Removes the draft only if it still equals the saved text, so a newer edit typed
        // meanwhile stays held.
        drafts.remove(noteId, text)
        // Books are re-read, but the notes are patched in place rather than reloaded.
        val fresh = store.notebooks()
        _state.update { s ->
            s.copy(books = fresh, notes = s.notes.map {
                if (it.noteId == noteId) it.copy(userNote = text.trim()) else it
            })
        }
    }

    /** Hold an unsaved edit until it is saved or flushed. */
    fun draft(noteId: Long, text: String) {
        drafts[noteId] = text
    }

    /** Save every held draft before the window closes, within [timeoutMs]. */
    fun flush(timeoutMs: Long = 2000) {
        // Set before reading drafts, so no queued save writes after the flush begins.
        flushed = true
        if (drafts.isEmpty()) return
        // Blocks the caller until the drafts are saved or the timeout passes.
        runBlocking(Dispatchers.IO) {
            // On timeout the remaining drafts stay unsaved and no exception is thrown.
            withTimeoutOrNull(timeoutMs) {
                // A draft added during this loop may or may not be seen.
                for ((noteId, text) in drafts) {
                    store.setUserNote(noteId, text)
                    drafts.remove(noteId, text)
                }
            }
        }
    }

    /** Delete one captured word from the active notebook. */
    fun deleteNote(noteId: Long) = run("remove that word") {
        store.deleteNote(noteId)
        reload()
    }

    /** Clear the recent lookups. */
    fun clearRecent() = run("clear the recent lookups") {
        store.clearRecent()
        _state.update { it.copy(recent = emptyList()) }
    }

    fun dismissError() {
        _state.update { it.copy(error = null) }
    }

    /** Open this notebook's export. */
    fun exporter() = ExportModel(store, scope)

    companion object {
        /**
         * Keep the order you are reading: notes already shown keep their order at the end, and
         * notes that are new come first.
         */
        fun keepOrder(shown: List<Note>, fresh: List<Note>): List<Note> {
            val now = fresh.associateBy { it.noteId }
            val kept = shown.mapNotNull { now[it.noteId] }
            val seen = kept.mapTo(HashSet()) { it.noteId }
            // Shown [A, B] with fresh [C, B, A] gives [C, A, B]; notes missing from fresh are
            // dropped.
            return fresh.filter { it.noteId !in seen } + kept
        }

        /**
         * What should be selected after the books change. Keeps [current] while it survives; once it is
         * gone, the notebook now at its old position takes its place; when it was not among the books
         * before, the first notebook is selected.
         */
        fun selectionAfter(before: List<Notebook>, after: List<Notebook>, current: String?): String? = when {
            after.isEmpty() -> null
            current != null && after.any { it.day == current } -> current
            else -> {
                // A null current matches nothing, giving -1 and so the first notebook.
                val was = before.indexOfFirst { it.day == current }
                // Before [x, y, z] with y removed gives z; before [x, y] with y removed clamps to
                // x.
                if (was < 0) after.first().day else after[was.coerceAtMost(after.lastIndex)].day
            }
        }

        /**
         * Shown where the notebook is read-only.
         */
        const val READ_ONLY_LINE =
            "This notebook was made by a newer TalsaVel and is read-only."

    }
}
