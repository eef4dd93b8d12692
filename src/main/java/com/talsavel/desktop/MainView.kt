package com.talsavel.desktop

/**
 * What the main window is on: shown or hidden, and which page is up.
 *
 * [raise] goes up each time the window is opened, so presenting it again is visible as a change
 * even when the window is already shown on the same page.
 */
data class MainView(
    val visible: Boolean = false,
    val page: Page = Page.LOOKUP,
    val raise: Int = 0,
) {
    /** Show the window on [target], or on the page it already holds, and bump [raise]. */
    fun open(target: Page? = null): MainView = MainView(
        visible = true,
        page = target ?: page,
        raise = raise + 1,
    )

    /**
     * Page and raise are kept, so a later open() without a target returns to the same page.
     */
    fun hide(): MainView = copy(visible = false)
}
