package com.talsavel.desktop

import com.talsavel.data.ExportRange

/**
 * State of the desktop export screen. [ranges] are the ranges that can be exported; [range] and
 * [format] are what the user picked; [wordCount] / [noteCount] describe the current selection.
 */
data class ExportState(
    val ranges: List<ExportRange> = emptyList(),
    val range: ExportRange? = null,
    val format: DesktopExportFormat = DesktopExportFormat.Excel,
    val wordCount: Int? = null,
    val noteCount: Int = 0,
    val working: Boolean = false,
    val message: String? = null,
    val failed: Boolean = false,
) {
    /** Default file name for the save dialog (null until a range is selected). */
    val suggestedFileName: String? get() = range?.fileName(format.extension)
}
