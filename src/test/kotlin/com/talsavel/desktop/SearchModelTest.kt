/*
 * Runs SearchModel against the real dictionary bundled in the app resources, waiting on its state
 * flow for loading to end after each action. The tests cover the debounced query, spelling
 * suggestions, opening a hit and going back, opening a selection, falling back from an unknown id
 * to a search, and searching definitions by meaning.
 */
package com.talsavel.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** SearchModel through the real DictionarySearch, as the windows join them. */
class SearchModelTest {
    /**
     * The dictionary folder comes from the compose resources property with an empty environment;
     * if it does not open as Ready, the cast fails every test here.
     */
    private val search = (DictionaryLocator.open(
        DictionaryLocator.locate(emptyMap(), System.getProperty("compose.application.resources.dir")),
    ) as Opened.Ready).search

    /**
     * A scope of its own per test, cancelled in finally, keeps debounce jobs from outliving the
     * test; the timeout bounds each wait on the state.
     */
    private fun withModel(block: suspend (SearchModel) -> Unit) = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            withTimeout(10_000) { block(SearchModel(search, scope)) }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `a query gives hits after the debounce and blank text clears them`() = withModel { model ->
        model.onQuery("book")
        // loading is set at once on a query and cleared once the debounced search finishes.
        assertTrue(model.state.value.loading)
        val done = model.state.first { !it.loading }
        assertEquals("book", done.hits.first().word)
        // A blank query clears the hits straight away, without waiting for the debounce.
        model.onQuery(" ")
        assertTrue(model.state.value.hits.isEmpty())

        model.onQuery("aple")
        // A misspelling with no hit offers the nearest word as a suggestion.
        assertEquals("apple", model.state.first { !it.loading }.suggestion)
    }

    @Test
    fun `opening a hit shows its entry, back returns to the list`() = withModel { model ->
        model.onQuery("run")
        val hit = model.state.first { !it.loading }.hits.first()
        model.open(hit)
        assertEquals(3, model.state.first { it.entry != null }.entry!!.senses.size)
        // back clears the entry and leaves the earlier hit list in place.
        model.back()
        assertEquals(null, model.state.value.entry)
        assertEquals("run", model.state.value.hits.first().word)
    }

    @Test
    fun `showSelection opens the entry, and a near spelling is not captured`() = withModel { model ->
        model.showSelection("Winter!")
        val shown = model.state.first { !it.loading }
        assertEquals("winter", shown.entry?.word)
        assertEquals(false, shown.entryIsSuggestion)

        model.showSelection("wintr")
        val near = model.state.first { !it.loading }
        assertTrue(near.entryIsSuggestion)
        // An entry reached through a near spelling is flagged as a suggestion, and capturable
        // emits null for it, so it is not saved as a lookup.
        assertEquals(null, model.state.capturable().first())
    }

    @Test
    fun `openWord with an unknown id falls back to a search`() = withModel { model ->
        model.openWord(424_242, "lamp")
        val done = model.state.first { !it.loading }
        assertEquals(null, done.entry)
        assertEquals("lamp", done.hits.first().word)
    }

    @Test
    fun `by meaning reruns the query against definitions`() = withModel { model ->
        model.onQuery("storm")
        assertTrue("lightning" !in model.state.first { !it.loading }.hits.map { it.word })
        // Turning by meaning on reruns the current query against definitions, where storm finds
        // lightning.
        model.setByMeaning(true)
        assertEquals(listOf("lightning"), model.state.first { !it.loading && it.hits.isNotEmpty() }.hits.map { it.word })
    }
}
