/*
 * Lists the desktop export choices, each with a display label, a description and a file extension,
 * and sends write to the matching exporter.
 */
package com.talsavel.desktop

import com.talsavel.data.ExportDocument
import com.talsavel.data.MarkdownExport
import com.talsavel.data.XlsxExport
import java.io.OutputStream

enum class DesktopExportFormat(
    val label: String,
    val detail: String,
    val extension: String,
) {
    Excel(
        label = "Excel",
        detail = "One row per word, with filters. Opens in Excel, LibreOffice or Sheets.",
        extension = "xlsx",
    ),
    Markdown(
        label = "Markdown",
        detail = "Plain text, a section per day. Opens in any editor or notes app.",
        extension = "md",
    ),
    /**
     * The semicolon ends the entry list so that members can follow.
     */
    ;

    /** Render into [out]. */
    fun write(document: ExportDocument, out: OutputStream) {
        // The when covers every entry, so a new format will not compile until it has its own
        // writer branch.
        when (this) {
            Excel -> XlsxExport.write(document, out)
            Markdown -> MarkdownExport.write(document, out)
        }
    }
}
