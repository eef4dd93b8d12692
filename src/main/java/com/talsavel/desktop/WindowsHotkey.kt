package com.talsavel.desktop

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Windows global hotkey. A single dedicated thread owns the message loop (the Win32
 * requirement: RegisterHotKey's WM_HOTKEY is posted to THAT thread's queue),
 * registers Ctrl+Alt+D, and forwards each press to [onPress].
 * NOREPEAT so holding the combo doesn't spam.
 *
 * Fragility: any other app holding the same combination wins the registration; [start]
 * returns false.
 */
class WindowsHotkey {
    @Volatile
    private var thread: Thread? = null
    @Volatile
    private var threadId: Int = 0

    /** Registers the hotkey on a fresh daemon loop. False = combo taken / loop failed. */
    @Synchronized
    fun start(onPress: () -> Unit): Boolean {
        // A running loop is kept, so a second start keeps the first onPress callback.
        if (thread?.isAlive == true) return true
        val registered = CompletableFuture<Boolean>()
        val t = Thread({ loop(onPress, registered) }, "talsavel-hotkey").apply { isDaemon = true }
        thread = t
        t.start()
        // A timeout, interruption or exception from get all count as a failed start.
        val ok = runCatching { registered.get(START_TIMEOUT_MS, TimeUnit.MILLISECONDS) }.getOrDefault(false)
        if (!ok) {
            registered.complete(false) // a late registration in the loop then undoes itself; reap the thread
            stop()
        }
        return ok
    }

    /** Ends the loop thread (posting WM_QUIT to it); the loop unregisters on exit. */
    @Synchronized
    fun stop() {
        val t = thread ?: return
        val id = threadId
        if (id != 0) User32.INSTANCE.PostThreadMessage(id, WinUser.WM_QUIT, WinDef.WPARAM(0L), WinDef.LPARAM(0L))
        t.join(STOP_TIMEOUT_MS)
        thread = null
        threadId = 0
    }

    private fun loop(onPress: () -> Unit, registered: CompletableFuture<Boolean>) {
        val user32 = User32.INSTANCE
        val msg = WinUser.MSG()
        // Create the thread's message queue before RegisterHotKey: posts to a
        // queueless thread would be dropped even though registration succeeded.
        user32.PeekMessage(msg, null, WinUser.WM_USER, WinUser.WM_USER, PM_NOREMOVE)
        // Published before RegisterHotKey so stop() can post WM_QUIT to this thread; while it is
        // still 0, stop() only joins.
        threadId = Kernel32.INSTANCE.GetCurrentThreadId()

        // A null window ties the hotkey to this thread's queue, so the UnregisterHotKey calls have
        // to run on this same thread.
        val ok = runCatching { user32.RegisterHotKey(null, HOTKEY_ID, MOD_CONTROL or MOD_ALT or MOD_NOREPEAT, VK_D) }
            .getOrDefault(false)
        // If the caller already timed out (complete(false)) but RegisterHotKey
        // still succeeded, nobody owns this loop any more: release the combo
        // instead of keeping it held until process exit.
        if (!registered.complete(ok) && ok) {
            user32.UnregisterHotKey(null, HOTKEY_ID)
            return
        }
        // Registration failed and the caller already received false; the thread just ends.
        if (!ok) return

        try {
            // GetMessage returns 0 on WM_QUIT and -1 on error; both end the loop and reach the
            // unregister in finally.
            while (user32.GetMessage(msg, null, 0, 0) > 0) {
                if (msg.message == WM_HOTKEY && msg.wParam.toInt() == HOTKEY_ID) {
                    // A throw from the callback must not kill the message loop
                    // and orphan the combo.
                    try {
                        onPress()
                    } catch (t: Throwable) {
                    }
                }
            }
        } finally {
            user32.UnregisterHotKey(null, HOTKEY_ID)
        }
    }

    companion object {
        /**
         * The same id is used for RegisterHotKey, the WM_HOTKEY wParam check and both
         * UnregisterHotKey calls.
         */
        const val HOTKEY_ID = 0x4C46 // "LF"
        private const val MOD_CONTROL = 0x0002
        private const val MOD_ALT = 0x0001
        private const val MOD_NOREPEAT = 0x4000
        private const val VK_D = 0x44
        private const val WM_HOTKEY = 0x0312
        private const val PM_NOREMOVE = 0x0000
        private const val START_TIMEOUT_MS = 2000L
        private const val STOP_TIMEOUT_MS = 2000L
    }
}
