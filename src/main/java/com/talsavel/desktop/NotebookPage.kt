package com.talsavel.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import java.awt.Frame
import java.nio.file.Path
import javax.swing.JFileChooser
import java.io.File

/** The Notebook page: the days with their words and your notes, the recent lookups, and export. */
@Composable
fun NotebookPage(
    notebook: NotebookModel?,
    notesError: String,
    openWord: (Long, String) -> Unit,
    saveName: (String) -> Path?,
) {
    val focusManager = LocalFocusManager.current
    Column(
        // A click on the page's background leaves the note field, which saves it.
        Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { focusManager.clearFocus() } }
            .padding(horizontal = Space.gutter, vertical = Space.row),
    ) {
        if (notebook == null) {
            Text(notesError)
            return@Column
        }
        val state by notebook.state.collectAsState()
        var exporting by remember { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Notebook", style = DisplayStyle, modifier = Modifier.weight(1f))
            if (state.showingRecent) TextButton({ exporting = false; notebook.showDays() }) { Text("Days") }
            else TextButton({ exporting = false; notebook.showRecent() }) { Text("Recent lookups") }
            TextButton({ exporting = true }) { Text("Export…") }
        }
        state.error?.let { error ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                TextButton(notebook::dismissError) { Text("Dismiss") }
            }
        }
        if (state.readOnly) Text(NotebookModel.READ_ONLY_LINE, color = accents.onNote, modifier = Modifier.background(accents.note).padding(Space.tight))
        when {
            exporting -> ExportView(notebook, saveName) { exporting = false }
            state.showingRecent -> LazyColumn {
                items(state.recent) { r -> WordRow(r.word, r.partOfSpeech, r.summary) { openWord(r.wordId, r.word) } }
            }
            state.loaded && state.books.isEmpty() -> Text("Words you look up and keep on screen for a few seconds land here.")
            else -> Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(Space.section)) {
                LazyColumn(Modifier.width(240.dp).fillMaxHeight()) {
                    items(state.books) { book -> DayRow(book, book.day == state.selected) { notebook.select(book.day) } }
                }
                state.books.firstOrNull { it.day == state.selected }?.let { book ->
                    DayNotes(notebook, book, state.notes, state.readOnly, openWord)
                }
            }
        }
    }
}

@Composable
private fun DayRow(book: Notebook, selected: Boolean, onClick: () -> Unit) {
    val tint = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.background
    Column(Modifier.fillMaxWidth().background(tint).clickable(onClick = onClick).padding(Space.tight)) {
        Text(book.title, style = NotebookTitleStyle)
        Text("${book.wordCount} words · ${book.annotated} with your note", style = MaterialTheme.typography.bodySmall)
        Text(book.previewWords.joinToString(", "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}

@Composable
private fun DayNotes(notebook: NotebookModel, book: Notebook, notes: List<Note>, readOnly: Boolean, openWord: (Long, String) -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        var title by remember(book.day, book.title) { mutableStateOf(if (book.named) book.title else "") }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.tight)) {
            OutlinedTextField(title, { title = it }, label = { Text("Title") }, placeholder = { Text(book.title) }, singleLine = true, enabled = !readOnly, modifier = Modifier.weight(1f))
            TextButton({ notebook.rename(book.day, title) }, enabled = !readOnly) { Text("Rename") }
            TextButton({ notebook.deleteNotebook(book.day) }, enabled = !readOnly) { Text("Delete day") }
        }
        for (note in notes) {
            HorizontalDivider(Modifier.padding(vertical = Space.tight))
            key(note.noteId) { NoteView(notebook, note, readOnly, openWord) }
        }
    }
}

@Composable
private fun NoteView(notebook: NotebookModel, note: Note, readOnly: Boolean, openWord: (Long, String) -> Unit) {
    var text by remember(note.noteId, note.userNote) { mutableStateOf(note.userNote) }
    var focused by remember { mutableStateOf(false) }
    // A note still held as a draft when its field goes away (another page, another day) is saved.
    DisposableEffect(note.noteId) { onDispose { notebook.drafts[note.noteId]?.let { notebook.setUserNote(note.noteId, it) } } }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.tight)) {
            Text(note.word, style = ListWordStyle, color = MaterialTheme.colorScheme.primary, modifier = Modifier.clickable { openWord(note.wordId, note.word) })
            Text(note.partOfSpeech.uppercase(), style = RubricStyle, modifier = Modifier.weight(1f))
            if (!readOnly) TextButton({ notebook.deleteNote(note.noteId) }) { Text("Delete") }
        }
        Text(note.body, style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            value = text,
            onValueChange = { text = it; notebook.draft(note.noteId, it) },
            label = { Text("Your note") },
            enabled = !readOnly,
            modifier = Modifier.fillMaxWidth().onFocusChanged {
                // Leaving the field saves what was typed.
                if (focused && !it.isFocused && text != note.userNote) notebook.setUserNote(note.noteId, text)
                focused = it.isFocused
            },
        )
    }
}

@Composable
private fun ExportView(notebook: NotebookModel, saveName: (String) -> Path?, onClose: () -> Unit) {
    val export = remember(notebook) { notebook.exporter() }
    val state by export.state.collectAsState()
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("Export", style = HeadwordCompact)
        Text("WHICH DAYS", style = RubricStyle, modifier = Modifier.padding(top = Space.row))
        if (state.ranges.isEmpty()) Text("There are no notes to export yet.")
        for (range in state.ranges) Choice(state.range == range, range.label, null) { export.pick(range) }
        state.wordCount?.let { Text("$it words, ${state.noteCount} with your note", style = MaterialTheme.typography.bodySmall) }
        Text("FORMAT", style = RubricStyle, modifier = Modifier.padding(top = Space.row))
        for (format in DesktopExportFormat.entries) Choice(state.format == format, format.label, format.detail) { export.pickFormat(format) }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.tight), modifier = Modifier.padding(top = Space.row)) {
            Button({ state.suggestedFileName?.let(saveName)?.let(export::save) }, enabled = state.range != null && !state.working) { Text("Save…") }
            TextButton(onClose) { Text("Close") }
        }
        state.message?.let { Text(it, color = if (state.failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary) }
    }
}

@Composable
private fun Choice(selected: Boolean, label: String, detail: String?, onClick: () -> Unit) {
    Row(Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick)
        Column {
            Text(label)
            detail?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/** A save dialog owned by [window], opening on [suggestedName]; null when cancelled. */
fun chooseSaveFile(window: Frame, suggestedName: String): Path? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Export notebook"
        selectedFile = File(currentDirectory, suggestedName)
    }
    return if (chooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath() else null
}
