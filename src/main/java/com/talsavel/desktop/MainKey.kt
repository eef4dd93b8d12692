package com.talsavel.desktop

/** What a physical key press means inside TalsaVel. */
sealed interface MainKey {
    data class Go(val page: Page) : MainKey
    data object Search : MainKey
    data object Back : MainKey
    /**
     * The key press has no meaning inside TalsaVel.
     */
    data object None : MainKey
}
