package com.talsavel.desktop

import java.io.File

/**
 * XDG autostart entry for the popup.
 */
class XdgAutostart(private val dir: File, private val command: String) : Autostart {
    private val file: File get() = File(dir, "talsavel.desktop")

    override fun isOn(): Boolean = file.isFile

    /** Refresh an existing entry whose Exec line no longer matches the current
     *  launch command. */
    override fun migrate() {
        if (!file.isFile) return
        // Looks for the exact "Exec=<command>" line plus newline that set writes; any other Exec
        // line triggers a rewrite.
        if (!file.readText().contains("Exec=$command\n")) set(true)
    }

    override fun set(on: Boolean) {
        if (!on) {
            // delete's result is ignored; a missing file already counts as off.
            file.delete()
            return
        }
        dir.mkdirs()
        // writeText replaces the whole file, so set(true) also overwrites an existing entry.
        file.writeText(
            """
            [Desktop Entry]
            Type=Application
            Name=TalsaVel
            Comment=Offline dictionary bubble
            Exec=$command
            X-GNOME-Autostart-enabled=true
            """.trimIndent() + "\n",
        )
    }

    companion object {
        /** The installed launcher binary. */
        const val PACKAGED_COMMAND = "/opt/talsavel/bin/talsavel"

        /** The login launch line: the launcher with `--background`. */
        const val BACKGROUND_COMMAND = "/opt/talsavel/bin/talsavel --background"

        fun default(env: Map<String, String>, home: String = System.getProperty("user.home")): XdgAutostart {
            // With no XDG_CONFIG_HOME the entry goes to
            // <home>/.config/autostart/talsavel.desktop.
            val base = env["XDG_CONFIG_HOME"] ?: "$home/.config"
            return XdgAutostart(File(base, "autostart"), BACKGROUND_COMMAND)
        }
    }
}
