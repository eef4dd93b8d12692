package com.talsavel.desktop

import com.talsavel.data.ExportRange
import java.nio.file.Path
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The export view: which days to export, in which format, and the save. */
class ExportModel(internal val store: DesktopNotesStore, private val scope: CoroutineScope) {
    private val _state = MutableStateFlow(ExportState())
    val state: StateFlow<ExportState> = _state.asStateFlow()

    init {
        scope.launch {
            val ranges = ranges()
            _state.update { it.copy(ranges = ranges) }
            ranges.firstOrNull()?.let(::pick)
        }
    }

    /** Today and the last seven days when they hold notes, then each day, then everything. */
    private suspend fun ranges(): List<ExportRange> {
        val today = LocalDate.now()
        val (onToday, thisWeek) = store.counts()
        val days = store.daysWithNotes()
        return listOfNotNull(
            ExportRange("Today ($onToday)", today.toString(), today.toString()).takeIf { onToday > 0 },
            ExportRange("Last 7 days ($thisWeek)", today.minusDays(6).toString(), today.toString())
                .takeIf { thisWeek > 0 },
        ) + days.map { ExportRange(DesktopNotesStore.autoTitle(it), it, it) } +
            listOfNotNull(days.takeIf { it.isNotEmpty() }?.let { ExportRange("All notes", it.last(), it.first()) })
    }

    /** Pick a range and count its words, and how many carry your note. */
    fun pick(range: ExportRange): Job = scope.launch {
        _state.update { it.copy(range = range, wordCount = null, noteCount = 0, message = null) }
        val notes = store.notesBetween(range.fromDay, range.toDay)
        _state.update {
            if (it.range != range) it else it.copy(wordCount = notes.size, noteCount = notes.count(Note::hasUserNote))
        }
    }

    fun pickFormat(format: DesktopExportFormat) {
        _state.update { it.copy(format = format, message = null) }
    }

    /** Save the picked range to [path] in the picked format. */
    fun save(path: Path): Job = scope.launch {
        val picked = _state.value
        val range = picked.range ?: return@launch
        _state.update { it.copy(working = true, message = null, failed = false) }
        try {
            val words = saveResult(range, path, picked.format)
            _state.update { it.copy(working = false, message = "Saved $words words to $path") }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update {
                it.copy(working = false, failed = true, message = "Could not save: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }
}
