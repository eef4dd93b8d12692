package com.talsavel.data

import java.io.OutputStream

/** Plain text, a section per day. */
object MarkdownExport {
    fun write(document: ExportDocument, out: OutputStream) {
        val text = buildString {
            append("# TalsaVel notebook: ${document.range.label}\n")
            for (day in document.days) {
                append("\n## ${day.title} (${day.day})\n\n")
                for (w in day.words) {
                    append("- **${w.word}**")
                    if (w.pos.isNotBlank()) append(" _${w.pos}_")
                    if (w.definition.isNotBlank()) append(": ${oneLine(w.definition)}")
                    append("\n")
                    if (w.noteTitle.isNotBlank()) append("  - Your note: ${oneLine(w.noteTitle)}\n")
                }
            }
        }
        out.write(text.toByteArray(Charsets.UTF_8))
    }

    private fun oneLine(text: String) = text.trim().replace(Regex("\\s*\\n+\\s*"), " ")
}
