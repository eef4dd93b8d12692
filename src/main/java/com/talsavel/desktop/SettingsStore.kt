package com.talsavel.desktop

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Durable desktop settings with a `java.util.Properties` file.
 *
 *  - **Atomic replace** — write to `<name>.tmp`, force to disk, then
 *    `Files.move(ATOMIC_MOVE)`, falling back to `REPLACE_EXISTING`.
 *  - **Soft-fail load** — a missing, truncated, or garbage file yields
 *    [DesktopSettings] defaults, never an exception.
 *  - **Clamped invariants** — every value is [DesktopSettings.clamped]
 *    on load and on each update.
 *  - **Debounced persist** — slider drags write at most once per
 *    [SAVE_DEBOUNCE_MS]; each new update cancels the pending write.
 *    [flush] force-writes.
 */
class SettingsStore(
    private val file: File,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * Runs during construction, so the initial state comes from disk already clamped. Nothing is
     * written until a setter or flush changes it.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<DesktopSettings> = _state.asStateFlow()

    private val lock = Any()
    private var pending: Job? = null
    /** Last value known to be on disk — keeps flush() a no-op when clean. */
    private var written: DesktopSettings = _state.value

    fun setTheme(value: ThemeChoice) = update { it.copy(theme = value) }
    fun setTextScale(value: Float) = update { it.copy(textScale = value) }
    fun setBubbleSize(value: Int) = update { it.copy(bubbleSize = value) }
    fun setBubbleIdleAlpha(value: Float) = update { it.copy(bubbleIdleAlpha = value) }
    fun setBubbleSnapToEdge(value: Boolean) = update { it.copy(bubbleSnapToEdge = value) }
    fun setSaveLookups(value: Boolean) = update { it.copy(saveLookups = value) }

    private fun update(block: (DesktopSettings) -> DesktopSettings) {
        val next = block(_state.value).clamped()
        // Clamping can map an input back onto the current value. Skipping equal states avoids
        // scheduling a write that would change nothing.
        if (next == _state.value) return
        _state.value = next
        synchronized(lock) {
            // Cancelling restarts the delay, so updates at 0, 100 and 200 ms produce one write
            // near 500 ms.
            pending?.cancel()
            pending = scope.launch {
                delay(SAVE_DEBOUNCE_MS)
                // Reads the state when the delay ends, not next, so a late write always carries
                // the newest values.
                writeLatest()
            }
        }
    }

    /**
     * Force any pending debounced write to disk.
     */
    fun flush() {
        synchronized(lock) {
            pending?.cancel()
            pending = null
        }
        // Runs outside lock so disk I/O never blocks setters. A write already past its delay is
        // not stopped by cancel and serialises here instead.
        writeLatest()
    }

    /** Writes the freshest state; serialised so flush() and the debounce closure cannot interleave. */
    private fun writeLatest() = synchronized(file) {
        val now = _state.value
        // written advances only on success, so a failed save is retried by the next update or
        // flush.
        if (now != written && save(now)) written = now
    }

    // ------------------------------------------------------------ io

    private fun load(): DesktopSettings {
        val props = runCatching {
            Properties().also { p -> file.inputStream().use { p.load(it) } }
        }.getOrNull() ?: return DesktopSettings()
        val d = DesktopSettings()
        return DesktopSettings(
            theme = props.read(KEY_THEME, d.theme) { ThemeChoice.valueOf(it) },
            textScale = props.read(KEY_TEXT_SCALE, d.textScale) { it.toFloat() },
            bubbleSize = props.read(KEY_BUBBLE_SIZE, d.bubbleSize) { it.toInt() },
            bubbleIdleAlpha = props.read(KEY_BUBBLE_ALPHA, d.bubbleIdleAlpha) { it.toFloat() },
            bubbleSnapToEdge = props.read(KEY_BUBBLE_SNAP, d.bubbleSnapToEdge) { it.parseBoolean() },
            saveLookups = props.read(KEY_SAVE_LOOKUPS, d.saveLookups) { it.parseBoolean() },
        ).clamped()
    }

    private fun save(s: DesktopSettings): Boolean = runCatching {
        val target = file.absoluteFile
        target.parentFile.mkdirs()
        val props = Properties().apply {
            setProperty(KEY_THEME, s.theme.name)
            setProperty(KEY_TEXT_SCALE, s.textScale.toString())
            setProperty(KEY_BUBBLE_SIZE, s.bubbleSize.toString())
            setProperty(KEY_BUBBLE_ALPHA, s.bubbleIdleAlpha.toString())
            setProperty(KEY_BUBBLE_SNAP, s.bubbleSnapToEdge.toString())
            setProperty(KEY_SAVE_LOOKUPS, s.saveLookups.toString())
        }
        /* Atomic replace: write the sibling temp file, force it to
         * disk, then Files.move(ATOMIC_MOVE). The rename is the commit
         * point — before it the previous file is intact; after it the
         * new file is visible. */
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.outputStream().use { out ->
            props.store(out, "TalsaVel settings")
            // Syncing before the rename keeps a crash from committing an empty or partial file.
            out.fd.sync()
        }
        try {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            /* Fall back to REPLACE_EXISTING where an atomic move is not supported. */
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }.onFailure { System.err.println("TalsaVel: could not save settings: $it") }.isSuccess

    /** Missing key, blank value, or parse failure all fall back to [fallback]. */
    private fun <T : Any> Properties.read(key: String, fallback: T, parse: (String) -> T): T =
        getProperty(key)?.trim()?.let { raw -> runCatching { parse(raw) }.getOrNull() } ?: fallback

    /**
     * Strict parse — anything but "true" or "false" throws, so a garbled
     * value falls back to the default instead of silently becoming false.
     */
    private fun String.parseBoolean(): Boolean = when (this) {
        "true" -> true
        "false" -> false
        else -> throw IllegalArgumentException(this)
    }

    companion object {
        const val SAVE_DEBOUNCE_MS = 300L

        /**
         * These names are the on-disk format; renaming one makes existing files fall back to that
         * default.
         */
        private const val KEY_THEME = "theme"
        private const val KEY_TEXT_SCALE = "text_scale"
        private const val KEY_BUBBLE_SIZE = "bubble_size"
        private const val KEY_BUBBLE_ALPHA = "bubble_alpha"
        private const val KEY_BUBBLE_SNAP = "bubble_snap"
        private const val KEY_SAVE_LOOKUPS = "save_lookups"
    }
}
