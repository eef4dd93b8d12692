package com.talsavel.desktop

import java.util.concurrent.TimeUnit

/**
 * Starts TalsaVel at Windows logon via the per-user `Run` key — the Windows counterpart to
 * [XdgAutostart]. Everything goes through `reg.exe`, so this needs no native library. The value
 * is the running app, launched with `--background`.
 *
 * Every probe and write is best-effort and non-throwing: a missing `reg.exe` (or a non-Windows
 * host) degrades to "autostart off".
 */
class RegistryAutostart(
    private val exe: String,
    private val run: (List<String>) -> Pair<Int, String> = ::runProcess,
) : Autostart {

    /**
     * Any nonzero exit, including the `-1` timeout, or any throw reads as off.
     */
    override fun isOn(): Boolean = try {
        run(listOf(REG, "query", KEY, "/v", VALUE)).first == 0
    } catch (_: Throwable) {
        false
    }

    override fun set(on: Boolean) {
        val args = if (on) {
            // `/d` is a double-quoted command line; the quoted path containing spaces must
            // itself be escaped as `\"` inside those quotes, so the final value is
            // `"<exe>" --background` and survives `reg.exe` quoting.
            val command = "\"\\\"$exe\\\" --background\""
            // `/f` overwrites without prompting, so turning it on again replaces the stored
            // command.
            listOf(REG, "add", KEY, "/v", VALUE, "/t", "REG_SZ", "/d", command, "/f")
        } else {
            listOf(REG, "delete", KEY, "/v", VALUE, "/f")
        }
        // Failures and nonzero exit codes are both ignored, so a caller cannot tell whether the
        // change took.
        runCatching { run(args) }
    }

    override fun migrate() {
        try {
            // Because set(true) writes the current exe path, migrating also moves an outdated
            // entry to this install.
            val existing = run(listOf(REG, "query", KEY, "/v", VALUE))
            // Rewrite an existing entry that predates the `--background` flag.
            if (existing.first == 0 && !existing.second.contains("--background")) set(true)
        } catch (_: Throwable) {
            // Best-effort; leave whatever is there.
        }
    }

    companion object {
        const val KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        private const val VALUE = "TalsaVel"
        private const val REG = "reg.exe"
        private const val TIMEOUT_S = 5L

        /** Returns the exit code and combined output, or `-1` on timeout. */
        private fun runProcess(args: List<String>): Pair<Int, String> {
            // Merging stderr keeps one stream to drain, and the query output searched in migrate
            // includes both.
            val process = ProcessBuilder(args).redirectErrorStream(true).start()
            // After 5 seconds the process is killed and its output discarded.
            if (!process.waitFor(TIMEOUT_S, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return -1 to ""
            }
            return process.exitValue() to process.inputStream.bufferedReader().use { it.readText() }
        }
    }
}
