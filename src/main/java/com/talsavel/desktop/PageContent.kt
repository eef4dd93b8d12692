/*
 * Chooses and composes the main window's body for the current page, giving each page only the
 * state and callbacks it uses. Look Up and Notebook both open words through the same search model,
 * and Notebook then switches back to Look Up through openMain. Settings reads the settings state
 * during composition, so a change to it recomposes the page.
 */
package com.talsavel.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import java.awt.Frame
import java.nio.file.Path

// Main-window content for each `Page`. The callbacks are wrapped in `remember`
// keyed on the state they close over, so they are rebuilt only when it changes.
internal class PageContent(
    private val mainSearch: SearchModel?,
    private val opened: Opened,
    private val notebookState: State<NotebookState>?,
    private val notebook: NotebookModel?,
    private val footLine: String,
    private val notesError: String,
    private val settingsStore: SettingsStore,
    private val autostart: AutostartToggle,
    private val hotkeyLine: String,
    private val platform: Platform,
    private val main: MutableState<MainView>,
    private val settingsState: State<DesktopSettings>,
) {
    @Composable
    operator fun invoke(
        page: Page,
        focus: FocusRequester,
        onSearchFocus: (Boolean) -> Unit,
        window: Frame,
    ) {
        when (page) {
            Page.LOOKUP -> {
                // Only an Opened.Failure carries a reason; any other Opened passes null to
                // LookUpPage.
                val failure = (opened as? Opened.Failure)?.reason
                // A missing notebook state or a null recent list both become an empty list.
                val recent = notebookState?.value?.recent.orEmpty()
                // History shows only when a notebook exists and is not read-only; a missing state
                // counts as writable.
                val historyVisible = notebook != null && !(notebookState?.value?.readOnly ?: false)
                // Keyed on mainSearch so the callback calls the current model; with no model,
                // opening a word does nothing.
                val openWord = remember<(Long, String) -> Unit>(mainSearch) {
                    { id: Long, word: String -> mainSearch?.openWord(id, word) }
                }
                // With no notebook this does nothing silently, unlike the Settings callback, which
                // logs.
                val clearRecent = remember<() -> Unit>(notebook) { { notebook?.clearRecent() } }
                LookUpPage(
                    search = mainSearch,
                    failure = failure,
                    recent = recent,
                    historyVisible = historyVisible,
                    footLine = footLine,
                    focusRequester = focus,
                    onSearchFocus = onSearchFocus,
                    onOpenRecent = openWord,
                    onClearRecent = clearRecent,
                )
            }
            Page.NOTEBOOK -> {
                // Opening a word from the Notebook switches to the Look Up page.
                val openWord = remember<(Long, String) -> Unit>(mainSearch) {
                    { id: Long, word: String ->
                        mainSearch?.openWord(id, word)
                        openMain(main, Page.LOOKUP)
                    }
                }
                // Keyed on window so the save dialog uses the frame currently passed in.
                val saveName = remember<(String) -> Path?>(window) {
                    { text: String -> chooseSaveFile(window, text) }
                }
                NotebookPage(notebook, notesError, openWord, saveName)
            }
            Page.SETTINGS -> {
                val settings = settingsState.value
                // Keyed on notesError too, so the logged message names the current error.
                val clearRecent = remember<() -> Unit>(notebook, notesError) {
                    {
                        if (notebook != null) notebook.clearRecent()
                        else System.err.println("TalsaVel: no notebook to clear ($notesError)")
                    }
                }
                // Remembered with no keys, so it keeps the first main it captured for as long as
                // it stays in composition.
                val openAbout = remember<() -> Unit> { { openMain(main, Page.ABOUT) } }
                SettingsContent(
                    settings = settings, settingsStore = settingsStore,
                    autostart = autostart, hotkeyLine = hotkeyLine,
                    clearRecent = clearRecent, openAbout = openAbout,
                )
            }
            // About needs only the open result and the OS.
            Page.ABOUT -> AboutContent(opened, platform.os)
        }
    }
}
