package com.talsavel.desktop

import com.talsavel.data.ExportDocument
import com.talsavel.data.ExportRange

import java.io.BufferedOutputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Writes the export for [range] to [path] in [format] and returns the word count it wrote.
 * The document is gathered with [DesktopNotesStore.gatherExport], and any missing parent directories are created
 * before the file is written.
 */
suspend fun ExportModel.saveResult(range: ExportRange, path: Path, format: DesktopExportFormat): Int {
    // The export is gathered before any directory or file is touched, so a failing gather leaves
    // nothing on disk.
    val document: ExportDocument = store.gatherExport(range)
    // A bare file name has no parent until made absolute, so without this no directory would be
    // created.
    path.toAbsolutePath().parent?.let(Files::createDirectories)
    // An existing file is truncated; use closes the stream even when write throws.
    Files.newOutputStream(path).buffered().use { out: BufferedOutputStream -> format.write(document, out) }
    return document.wordCount
}
