package com.talsavel.desktop

import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Resolves TalsaVel's OS-specific concerns once, in a single place, so the rest of the app
 * stays platform-agnostic.
 *
 * [linux] and [windows] are pure factories over injected lookups, so their wiring can be
 * exercised without touching the host OS. [current] picks between them using the real OS name.
 */
class Platform(
    /** Which desktop this resolved profile targets. */
    val os: Os,
    /** Where this instance listens. */
    val socketPath: Path,
    /** The small key/value file the state lives in. */
    val stateFile: StateFile,
    /** SQLite notes database. */
    val notesPath: Path,
    /** Null when there is no installed app for a login entry to point at. */
    val autostart: Autostart?,
    /** Pulls the currently selected text. */
    val readSelection: () -> String?,
    /**
     * A global "start a lookup" hotkey; returns whether it could be started. Null on Linux,
     * where the user's own compositor shortcut takes this role.
     */
    val startHotkey: ((() -> Unit) -> Boolean)?,
) {
    /** Sibling of the state file, so the settings share its per-OS data directory. */
    val settingsFile: File get() = File(stateFile.file.parentFile, "settings.properties")

    companion object {
        /** Picks the profile for the OS the process is actually running on. */
        fun current(
            env: Map<String, String>,
            osName: String? = System.getProperty("os.name"),
        ): Platform = when (Os.of(osName)) {
            Os.LINUX -> linux(env)
            // WindowsHotkey is only constructed when the lambda runs, so picking this profile
            // alone installs no hook.
            Os.WINDOWS -> windows(env, { WindowsSelection.read() }, { onPress -> WindowsHotkey().start(onPress) })
        }

        /**
         * The Linux profile: the XDG socket and state file, and the autostart entry only when a
         * real install backs it. [packaged] is injected so the packaged-vs-dev gate is testable.
         */
        fun linux(
            env: Map<String, String>,
            packaged: Boolean = File("/opt/talsavel/bin/talsavel").exists(),
            home: String = System.getProperty("user.home"),
        ): Platform {
            // A blank XDG_DATA_HOME counts as unset. With home `/home/u`, notes land in
            // `/home/u/.local/share/talsavel/notes.db`.
            val dataHome = env["XDG_DATA_HOME"]?.takeIf(String::isNotBlank)
                ?: Paths.get(home, ".local", "share").toString()
            // Not every path here comes from dataHome: the socket and state file come from their
            // own env-based defaults.
            return Platform(
                os = Os.LINUX,
                socketPath = InstanceChannel.socketPath(env),
                stateFile = StateFile.default(env),
                notesPath = Paths.get(dataHome, "talsavel", "notes.db"),
                autostart = if (packaged) XdgAutostart.default(env) else null,
                readSelection = { Selection.read() },
                // Linux's lookup hotkey is the user's own compositor shortcut, so there is no
                // in-process hotkey to start here.
                startHotkey = null,
            )
        }

        /**
         * The Windows profile: everything under one `TalsaVel` directory, the registry Run key
         * as autostart (when the running app's path is known), the injected selection read,
         * and the injected global hotkey. [startHotkey] is injected so the profile wiring is
         * testable without a native hook; production passes `{ onPress -> WindowsHotkey().start(onPress) }`.
         * [appPath] is the running app's launcher (jpackage sets `jpackage.app-path`).
         */
        fun windows(
            env: Map<String, String>,
            readSelection: () -> String?,
            startHotkey: ((() -> Unit) -> Boolean)?,
            appPath: String? = System.getProperty("jpackage.app-path"),
            home: String = System.getProperty("user.home"),
        ): Platform {
            // The socket, state file and notes all live in this one directory.
            val dir = windowsDataDir(env, home)
            return Platform(
                os = Os.WINDOWS,
                socketPath = dir.resolve("talsavel.sock"),
                stateFile = StateFile(dir.resolve("state.properties").toFile()),
                notesPath = dir.resolve("notes.db"),
                autostart = appPath?.let { RegistryAutostart(it) },
                readSelection = readSelection,
                startHotkey = startHotkey,
            )
        }

        /** `%LOCALAPPDATA%\LexiFloat`, with a home-derived fallback. */
        fun windowsDataDir(env: Map<String, String>, home: String = System.getProperty("user.home")): Path {
            val local = env["LOCALAPPDATA"]
            return if (local != null) Paths.get(local).resolve("TalsaVel")
            else Paths.get(home, "AppData", "Local").resolve("TalsaVel")
        }
    }
}
