package com.talsavel.desktop

/**
 * The app's top-level pages.
 */
enum class Page {
    LOOKUP,
    NOTEBOOK,
    SETTINGS,
    ABOUT,
    ;

    /**
     * Null, blank or unknown names give null; " about " gives ABOUT.
     */
    companion object {
        /**
         * The page whose name matches [name], ignoring case and surrounding
         * whitespace, or null if none does.
         */
        fun parse(name: String?): Page? =
            entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) }
    }
}
