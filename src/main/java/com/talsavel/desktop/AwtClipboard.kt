package com.talsavel.desktop

import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/** The system clipboard through AWT, with the change count from [ClipboardSequence]. */
class AwtClipboard(
    private val clipboard: Clipboard = Toolkit.getDefaultToolkit().systemClipboard,
) : ClipboardPort {
    override fun snapshot(): Any? = clipboard.getContents(null)

    override fun restore(snapshot: Any?) {
        (snapshot as? Transferable)?.let { clipboard.setContents(it, null) }
    }

    override fun text(): String? =
        if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) clipboard.getData(DataFlavor.stringFlavor) as String?
        else null

    override fun sequence(): Int = ClipboardSequence.INSTANCE.GetClipboardSequenceNumber()
}
