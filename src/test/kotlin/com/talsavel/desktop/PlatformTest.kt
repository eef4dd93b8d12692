/*
 * Checks the per-OS platform profiles, the two autostart back ends and SelectionCopier. Paths are
 * built from injected environment maps, and the Windows registry and the clipboard and keyboard
 * are faked, so nothing on the machine is touched. The fakes make the clipboard fail twice and the
 * copy modifiers stay held for a while, so the copier has to wait and retry within bounded sleeps,
 * which are recorded rather than slept.
 */
package com.talsavel.desktop

import java.awt.AWTException
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlatformTest {
    private val dir = Files.createTempDirectory("platform").toFile()

    @Test
    fun `the Linux profile follows the XDG folders and offers autostart only when installed`() {
        // On Linux the socket goes under XDG_RUNTIME_DIR and the notes and settings under talsavel
        // folders in the data and config homes; an unpackaged build offers no autostart, and Linux
        // has no start hotkey.
        val env = mapOf("XDG_DATA_HOME" to "/d", "XDG_CONFIG_HOME" to "/c", "XDG_RUNTIME_DIR" to "/r")
        val dev = Platform.linux(env, packaged = false, home = "/home/u")
        assertEquals(Os.LINUX, dev.os)
        assertEquals(Paths.get("/r/talsavel.sock"), dev.socketPath)
        assertEquals(Paths.get("/d/talsavel/notes.db"), dev.notesPath)
        assertEquals(File("/c/talsavel/settings.properties"), dev.settingsFile)
        assertNull(dev.autostart)
        assertNull(dev.startHotkey)
        assertIs<XdgAutostart>(Platform.linux(env, packaged = true).autostart)
        // A blank XDG_DATA_HOME counts as unset and falls back to .local/share under home.
        assertEquals(Paths.get("/home/u/.local/share/talsavel/notes.db"), Platform.linux(mapOf("XDG_DATA_HOME" to " "), false, "/home/u").notesPath)
    }

    @Test
    fun `the Windows profile keeps everything in one folder and hands on the selection and hotkey`() {
        var pressed: (() -> Unit)? = null
        // On Windows everything lives in one folder under LOCALAPPDATA; the hotkey hook keeps the
        // callback and reports success, and an app path turns on registry autostart.
        val win = Platform.windows(mapOf("LOCALAPPDATA" to "C:/L"), { "word" }, { pressed = it; true }, appPath = "C:/T/talsavel.exe", home = "/h")
        assertEquals(Os.WINDOWS, win.os)
        assertEquals(Paths.get("C:/L/TalsaVel/talsavel.sock"), win.socketPath)
        assertEquals(Paths.get("C:/L/TalsaVel/notes.db"), win.notesPath)
        assertEquals(File("C:/L/TalsaVel/settings.properties"), win.settingsFile)
        assertIs<RegistryAutostart>(win.autostart)
        assertEquals("word", selectedText(win))
        assertTrue(win.startHotkey!!.invoke {})
        assertTrue(pressed != null)
        // A reader that throws gives a null selection, no app path gives no autostart, and without
        // LOCALAPPDATA the folder falls back to AppData/Local under home.
        val failing = Platform.windows(emptyMap(), { error("clipboard busy") }, null, appPath = null, home = "/h")
        assertNull(selectedText(failing))
        assertNull(failing.autostart)
        assertEquals(Paths.get("/h/AppData/Local/TalsaVel/state.properties"), failing.stateFile.file.toPath())
    }

    @Test
    fun `the XDG entry is written, removed, and rewritten when its command is outdated`() {
        val autostart = XdgAutostart.default(mapOf("XDG_CONFIG_HOME" to dir.path))
        val file = File(dir, "autostart/talsavel.desktop")
        // migrate does not create an entry that was never there.
        autostart.migrate()
        assertFalse(file.exists())
        autostart.set(true)
        assertTrue(autostart.isOn())
        assertTrue(file.readText().contains("Exec=/opt/talsavel/bin/talsavel --background\n"))
        // Stripping --background makes the entry outdated, and migrate writes it back with the
        // flag.
        file.writeText(file.readText().replace(" --background", ""))
        autostart.migrate()
        assertTrue(file.readText().contains("Exec=/opt/talsavel/bin/talsavel --background\n"))
        autostart.set(false)
        assertFalse(autostart.isOn())
    }

    @Test
    fun `the registry entry goes through reg-exe, and an entry without --background is rewritten`() {
        val calls = mutableListOf<List<String>>()
        var stored: String? = "\"C:\\old\\talsavel.exe\""
        // The fake runner switches on the verb in args[1]: query exits with 1 when nothing is
        // stored, add keeps the value after /d, and anything else clears it.
        val registry = RegistryAutostart("C:\\T\\talsavel.exe") { args ->
            calls += args
            when (args[1]) {
                "query" -> if (stored == null) 1 to "" else 0 to "TalsaVel REG_SZ $stored"
                "add" -> { stored = args[args.indexOf("/d") + 1]; 0 to "" }
                else -> { stored = null; 0 to "" }
            }
        }
        registry.migrate()
        // The stored value wraps the whole command in quotes, with the exe path inside it in
        // escaped quotes and then --background.
        assertEquals("\"\\\"C:\\T\\talsavel.exe\\\" --background\"", stored)
        assertTrue(registry.isOn())
        registry.set(false)
        assertFalse(registry.isOn())
        assertEquals(listOf("reg.exe", "delete", RegistryAutostart.KEY, "/v", "TalsaVel", "/f"), calls.first { it[1] == "delete" })
        // A runner that cannot start reg.exe makes isOn report false rather than throw.
        assertFalse(RegistryAutostart("x") { throw java.io.IOException("no reg.exe") }.isOn())
    }

    /** A clipboard whose copy is done by [keys]. */
    private class FakeClipboard(var content: String?) : ClipboardPort {
        /**
         * seq counts successful copies, so an unchanged seq shows that nothing was copied.
         */
        var seq = 0
        var busy = 2
        override fun snapshot(): Any? = content
        override fun restore(snapshot: Any?) { content = snapshot as String? }
        /**
         * text throws on its first two calls, so a read has to retry past a busy clipboard.
         */
        override fun text(): String? = if (busy-- > 0) throw IllegalStateException("busy") else content
        override fun sequence() = seq
    }

    private class FakeKeys(val clipboard: FakeClipboard, val selected: String?) : KeyPort {
        var held = 3
        /**
         * Modifiers report held for the first three checks, and sendCopy throws while held is
         * positive, so the copier must wait for them to be released before copying.
         */
        override fun modifiersDown() = held-- > 0
        override fun sendCopy() {
            if (held > 0) throw AWTException("modifiers still down")
            // A null selection leaves content and seq untouched, like copying with nothing
            // selected.
            selected?.let { clipboard.content = it; clipboard.seq++ }
        }
    }

    @Test
    fun `SelectionCopier copies and restores, and gives null on its own window or when nothing is copied`() {
        val sleeps = mutableListOf<Long>()
        val clipboard = FakeClipboard("saved")
        // The copied word is returned and the clipboard then holds its saved content again.
        assertEquals("word", SelectionCopier(clipboard, FakeKeys(clipboard, "word"), { false }, sleeps::add).read())
        assertEquals("saved", clipboard.content)

        val self = FakeClipboard("saved")
        // With the third argument true, read returns null without copying, so seq stays 0.
        assertNull(SelectionCopier(self, FakeKeys(self, "word"), { true }, sleeps::add).read())
        assertEquals(0, self.seq)

        val still = FakeClipboard("saved")
        sleeps.clear()
        // When nothing is copied, read gives null and the saved content survives.
        assertNull(SelectionCopier(still, FakeKeys(still, null), { false }, sleeps::add).read())
        assertEquals("saved", still.content)
        // Both waits are bounded.
        assertTrue(sleeps.sum() in 1..2_000)
    }
}
