package com.talsavel.data

import java.io.OutputStream
import org.dhatim.fastexcel.Workbook

/** One row per word, with filters on the header row. */
object XlsxExport {
    private val HEADER = listOf("Day", "Notebook", "Word", "Part of speech", "Definition", "Your note", "Look-ups", "Last seen")

    fun write(document: ExportDocument, out: OutputStream) {
        val workbook = Workbook(out, "TalsaVel", "1.0")
        val sheet = workbook.newWorksheet("Notebook")
        HEADER.forEachIndexed { c, name -> sheet.value(0, c, name) }
        sheet.range(0, 0, 0, HEADER.lastIndex).style().bold().set()
        var row = 0
        for (day in document.days) for (w in day.words) {
            row++
            listOf(day.day, day.title, w.word, w.pos, w.definition, w.noteTitle)
                .forEachIndexed { c, value -> sheet.value(row, c, value) }
            sheet.value(row, 6, w.lookUps)
            sheet.value(row, 7, w.lastSeenDay)
        }
        sheet.setAutoFilter(0, 0, row, HEADER.lastIndex)
        workbook.finish()
    }
}
