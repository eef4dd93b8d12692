package com.talsavel.desktop

import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference

/**
 * Win32 [ForegroundPort]: is our own window frontmost? Compares the foreground window's owning
 * process id against our own.
 */
class Win32Foreground : ForegroundPort {
    override fun isSelf(): Boolean {
        // A null foreground window counts as not ours.
        val fg: WinDef.HWND = User32.INSTANCE.GetForegroundWindow() ?: return false
        val pid = IntByReference()
        User32.INSTANCE.GetWindowThreadProcessId(fg, pid)
        // The JNA int is widened to compare with ProcessHandle's long pid.
        return pid.value.toLong() == ProcessHandle.current().pid()
    }
}
