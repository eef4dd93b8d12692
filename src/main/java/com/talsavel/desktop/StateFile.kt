/*
 * Persists two window placements, a bubble position and a main rectangle, as key-value pairs in
 * one properties file. Each load re-reads the file, and each save reads, merges and rewrites it,
 * so both placements share the file without overwriting each other.
 */
package com.talsavel.desktop

import java.awt.Point
import java.awt.Rectangle
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

class StateFile(internal val file: File) {

    // A missing or unreadable file yields empty properties.
    private fun props(): Properties =
        runCatching {
            Properties().also { p -> FileInputStream(file).use { p.load(it) } }
        }.getOrElse { Properties() }

    fun loadBubble(): Point? = runCatching {
        val p = props()
        // A missing key makes getProperty yield null, and toInt throws on null or non-numeric
        // text, so any absent or bad key makes the whole load return null.
        Point(p.getProperty("bubble.x").toInt(), p.getProperty("bubble.y").toInt())
    }.getOrNull()

    fun loadMain(): Rectangle? = runCatching {
        val p = props()
        Rectangle(
            p.getProperty("main.x").toInt(),
            p.getProperty("main.y").toInt(),
            p.getProperty("main.w").toInt(),
            p.getProperty("main.h").toInt(),
        )
    }.getOrNull()

    /**
     * Only the bubble keys change; update keeps any main keys already stored in the file.
     */
    fun saveBubble(p: Point) = update {
        it.setProperty("bubble.x", p.x.toString())
        it.setProperty("bubble.y", p.y.toString())
    }

    fun saveMain(r: Rectangle) = update {
        it.setProperty("main.x", r.x.toString())
        it.setProperty("main.y", r.y.toString())
        it.setProperty("main.w", r.width.toString())
        it.setProperty("main.h", r.height.toString())
    }

    // Read-modify-write of the whole file; write failures are ignored.
    private fun update(block: (Properties) -> Unit) {
        runCatching {
            val p = props()
            block(p)
            file.parentFile?.mkdirs()
            // Parent directories are created first so the first save can succeed when the config
            // directory does not exist yet.
            FileOutputStream(file).use { p.store(it, "TalsaVel") }
        }
    }

    companion object {
        // Uses XDG_CONFIG_HOME, falling back to ~/.config.
        fun default(env: Map<String, String>): StateFile {
            val xdg = env["XDG_CONFIG_HOME"] ?: "${System.getProperty("user.home")}/.config"
            // For example, ~/.config/talsavel/state.properties when XDG_CONFIG_HOME is unset.
            return StateFile(File(xdg, "talsavel/state.properties"))
        }
    }
}
