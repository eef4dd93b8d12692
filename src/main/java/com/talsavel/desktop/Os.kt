package com.talsavel.desktop

/**
 * The desktop operating systems the app tells apart; anything that isn't
 * Windows counts as Linux.
 */
enum class Os {
    LINUX,
    WINDOWS,
    ;

    /**
     * A null or unmatched name, such as a macOS one, gives LINUX.
     */
    companion object {
        /** Maps an `os.name` value to an [Os]. */
        fun of(osName: String?): Os =
            if (osName?.startsWith("Windows") == true) WINDOWS else LINUX
    }
}
