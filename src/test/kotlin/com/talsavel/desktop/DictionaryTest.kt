/*
 * Checks the dictionary that the build ships, end to end. One DictionarySearch is opened from the
 * Compose resources directory and queried for ranked hits, meaning search and cleaned selections.
 * The locator's failure cases are tried on files made in a temp directory. The expected words
 * depend on that shipped data.
 */
package com.talsavel.desktop

import com.talsavel.data.DictionarySearch
import com.talsavel.data.MatchTier
import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Runs on the dictionary that the build makes. */
class DictionaryTest {
    private val search: DictionarySearch = run {
        // The empty environment map means no override, so the location comes from the
        // resources-dir system property; assertIs fails unless opening gave Ready.
        val opened = DictionaryLocator.open(DictionaryLocator.locate(emptyMap(), System.getProperty("compose.application.resources.dir")))
        assertIs<Opened.Ready>(opened).search
    }

    @Test
    fun `search gives the whole word first, then prefix hits, and a suggestion when nothing matches`() = runBlocking {
        val light = search.search("Light")
        // Mixed-case input still matches: the exact word comes first, then the prefix hits in this
        // order.
        assertEquals(listOf("light", "lighten", "lightning", "lighthouse"), light.hits.map { it.word })
        assertEquals(MatchTier.EXACT, light.hits.first().tier)
        assertEquals(false, light.isSuggestion)

        // A misspelling with no prefix match is answered with a FUZZY suggestion.
        val typo = search.search("aple")
        assertTrue(typo.isSuggestion)
        assertEquals("apple", typo.hits.first().word)
        assertEquals(MatchTier.FUZZY, typo.hits.first().tier)
        assertTrue(search.search("qqqqzzzz").hits.isEmpty())
    }

    @Test
    fun `searchMeanings finds a headword from words in its definition`() = runBlocking {
        // Meaning search ignores case and accepts several words.
        assertEquals(listOf("lighthouse"), search.searchMeanings("warns SHIPS").map { it.word })
        assertTrue("apple" in search.searchMeanings("fruit").map { it.word })
        // Whole words only: "light" is not found inside "lighthouse" or "brightness".
        assertTrue(search.searchMeanings("brigh").isEmpty())
    }

    @Test
    fun `lookupSelectionResult cleans the selection, suggests near spellings and gives nothing for garbage`() = runBlocking {
        // Outer spaces and the trailing comma are stripped, and the case is folded, before lookup.
        val exact = search.lookupSelectionResult("  Apple, ")
        assertEquals("apple", exact.entry?.word)
        assertEquals(false, exact.isSuggestion)
        assertTrue(exact.entry!!.senses.first().examples.isNotEmpty())

        // A trailing period is dropped as well, and the near spelling is flagged as a suggestion.
        val near = search.lookupSelectionResult("harbor.")
        assertEquals("harbour", near.entry?.word)
        assertTrue(near.isSuggestion)

        assertNull(search.lookupSelectionResult("xqzvbnm").entry)
        assertNull(search.lookupSelectionResult("!!!").entry)
        // An id with no entry gives null.
        assertNull(search.entry(999_999))
    }

    @Test
    fun `open fails for a missing file, an empty file and a file without words`() {
        val dir = Files.createTempDirectory("dict").toFile()
        assertTrue(assertIs<Opened.Failure>(DictionaryLocator.open(File(dir, "none.db"))).reason.startsWith("missing"))
        val empty = File(dir, "empty.db").apply { createNewFile() }
        assertIs<Opened.Failure>(DictionaryLocator.open(empty))
        val other = File(dir, "other.db")
        // This is a real SQLite file holding only an unrelated table, and its failure reason
        // mentions words.
        DriverManager.getConnection("jdbc:sqlite:$other").use { it.createStatement().execute("CREATE TABLE t (x)") }
        assertTrue(assertIs<Opened.Failure>(DictionaryLocator.open(other)).reason.contains("words"))
        // The override wins even when its file is absent.
        assertEquals(File("/nowhere.db"), DictionaryLocator.locate(mapOf("TALSAVEL_DB" to "/nowhere.db"), dir.path))
    }
}
