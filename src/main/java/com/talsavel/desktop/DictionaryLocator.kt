package com.talsavel.desktop

import com.talsavel.data.DictionaryDao
import com.talsavel.data.DictionarySearch
import com.talsavel.data.JdbcDb
import java.io.File

/**
 * Finds and opens the dictionary DB: the `TALSAVEL_DB` override, else `dictionary.db`
 * in the resources directory. Opening is validate-then-hand-off: a file that's missing,
 * empty, or doesn't answer a count query is reported as a failure.
 */
object DictionaryLocator {
    fun locate(env: Map<String, String>, resourcesDir: String?): File {
        val override = env["TALSAVEL_DB"]
        // The override wins even if its file is absent, and open() then reports it missing instead
        // of falling back.
        if (override != null) return File(override)
        // With no resources directory, the file is looked up in the working directory.
        return File(resourcesDir ?: ".", "dictionary.db")
    }

    fun open(file: File): Opened {
        if (!file.isFile || file.length() == 0L) return Opened.Failure("missing: ${file.path}")
        var db: JdbcDb? = null
        return try {
            // the dictionary is only read, never modified
            db = JdbcDb.openReadOnly(file)
            // any query touching the words table proves the file is actually a dictionary
            db.rawQuery("SELECT COUNT(*) FROM words", null).use { it.moveToNext() }
            Opened.Ready(DictionarySearch(DictionaryDao(db)))
        } catch (e: Exception) {
            // A file that opened but is no dictionary is closed again.
            db?.close()
            // The failure text carries the exception's simple class name and message.
            Opened.Failure("${e.javaClass.simpleName}: ${e.message}")
        }
    }
}
