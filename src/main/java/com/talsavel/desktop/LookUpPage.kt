package com.talsavel.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.talsavel.data.Entry

/** The Look Up page: the search field, its hits or the open entry, and the recent lookups. */
@Composable
fun LookUpPage(
    search: SearchModel?,
    failure: String?,
    recent: List<RecentLookup>,
    historyVisible: Boolean,
    footLine: String,
    focusRequester: FocusRequester,
    onSearchFocus: (Boolean) -> Unit,
    onOpenRecent: (Long, String) -> Unit,
    onClearRecent: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = Space.gutter, vertical = Space.row)) {
        Box(Modifier.weight(1f)) {
            if (search == null) {
                Column {
                    Text("The dictionary could not be opened.", style = NotebookTitleStyle)
                    Text(failure.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                SearchBody(search, recent, historyVisible, focusRequester, onSearchFocus, onOpenRecent, onClearRecent)
            }
        }
        Text(footLine, style = MicroStyle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun SearchBody(
    search: SearchModel,
    recent: List<RecentLookup>,
    historyVisible: Boolean,
    focusRequester: FocusRequester,
    onSearchFocus: (Boolean) -> Unit,
    onOpenRecent: (Long, String) -> Unit,
    onClearRecent: () -> Unit,
) {
    val state by search.state.collectAsState()
    // The field keeps its own text so typing is never a frame behind the model; the caret starts at its end.
    var text by remember { mutableStateOf(TextFieldValue(state.query, TextRange(state.query.length))) }
    LaunchedEffect(state.query) { if (state.query != text.text) text = TextFieldValue(state.query, TextRange(state.query.length)) }
    Column {
        OutlinedTextField(
            value = text,
            onValueChange = { if (it.text != text.text) search.onQuery(it.text); text = it },
            placeholder = { Text("Look up a word") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).onFocusChanged { onSearchFocus(it.isFocused) },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(state.byMeaning, search::setByMeaning)
            Spacer(Modifier.width(Space.tight))
            Text("By meaning")
        }
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        val entry = state.entry
        when {
            entry != null -> EntryView(entry, state.fuzzy, state.query, search::back)
            state.query.isBlank() && historyVisible -> RecentList(recent, onOpenRecent, onClearRecent)
            else -> Hits(state, search)
        }
    }
}

@Composable
private fun Hits(state: SearchState, search: SearchModel) {
    Column {
        state.suggestion?.let { word ->
            TextButton({ search.onQuery(word) }) { Text("Did you mean $word?") }
        }
        if (state.hits.isEmpty() && state.query.isNotBlank() && !state.loading) {
            Text("No matches.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn {
            items(state.hits) { hit ->
                WordRow(hit.word, hit.partOfSpeech, hit.summary) { search.open(hit) }
            }
        }
    }
}

/** One results row: the word, its part of speech and a short summary. */
@Composable
internal fun WordRow(word: String, partOfSpeech: String, summary: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = Space.tight)) {
        Row(horizontalArrangement = Arrangement.spacedBy(Space.tight), verticalAlignment = Alignment.CenterVertically) {
            Text(word, style = ListWordStyle)
            Text(partOfSpeech.uppercase(), style = RubricStyle, color = MaterialTheme.colorScheme.primary)
        }
        if (summary.isNotBlank()) {
            Text(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
        }
    }
}

@Composable
private fun RecentList(recent: List<RecentLookup>, onOpen: (Long, String) -> Unit, onClear: () -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("RECENT LOOKUPS", style = RubricStyle, modifier = Modifier.weight(1f))
            if (recent.isNotEmpty()) TextButton(onClear) { Text("Clear") }
        }
        LazyColumn {
            items(recent) { r -> WordRow(r.word, r.partOfSpeech, r.summary) { onOpen(r.wordId, r.word) } }
        }
    }
}

@Composable
private fun EntryView(entry: Entry, fuzzy: Boolean, query: String, onBack: () -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        TextButton(onBack) { Text("‹ Back") }
        if (fuzzy) {
            Text(
                "No entry for “$query”; this is the closest word.",
                color = accents.onNote,
                modifier = Modifier.fillMaxWidth().background(accents.note).padding(Space.tight),
            )
        }
        Text(entry.word, style = HeadwordStyle)
        Text(entry.partOfSpeech.uppercase(), style = RubricStyle, color = MaterialTheme.colorScheme.primary)
        entry.senses.forEachIndexed { i, sense ->
            Text("${i + 1}. ${sense.simpleDefinition}", modifier = Modifier.padding(top = Space.row))
            for (example in sense.examples) {
                Row(Modifier.padding(start = Space.row, top = Space.tight).height(IntrinsicSize.Min)) {
                    Box(Modifier.width(3.dp).fillMaxHeight().background(accents.exampleRule))
                    Text(
                        example,
                        fontStyle = FontStyle.Italic,
                        modifier = Modifier.background(accents.exampleTint).padding(horizontal = Space.tight),
                    )
                }
            }
        }
    }
}
