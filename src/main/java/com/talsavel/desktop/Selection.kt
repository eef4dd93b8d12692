package com.talsavel.desktop

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

/** The X11 primary selection: the text that is selected now, in any program. */
object Selection {
    /** Null when nothing is selected, or the selection holds no text. */
    fun read(): String? = runCatching {
        // systemSelection is null where there is no primary selection, and a selection with no
        // text throws; both end as null.
        Toolkit.getDefaultToolkit().systemSelection?.getData(DataFlavor.stringFlavor) as String?
    }.getOrNull()
}
