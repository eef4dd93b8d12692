package com.talsavel.desktop

import com.sun.jna.platform.win32.User32
import java.awt.Robot

/**
 * Win32 keyboard control for the Select capture: reads the modifier state via
 * JNA's `User32` and sends the Ctrl+Insert copy chord through AWT's `Robot`.
 */
class Win32Keys : KeyPort {
    /**
     * True when any listed modifier is down at the moment of the call. Only the high bit counts;
     * the low bit reports a press since an earlier query.
     */
    override fun modifiersDown(): Boolean {
        return MODIFIERS.any { vk ->
            (User32.INSTANCE.GetAsyncKeyState(vk).toInt() and 0x8000) != 0
        }
    }

    override fun sendCopy() {
        // A fresh Robot per copy; sendCopyChord releases Control even if the Insert press throws.
        val robot = Robot()
        sendCopyChord(
            object : KeyRobot {
                override fun press(vk: Int) = robot.keyPress(vk)

                override fun release(vk: Int) = robot.keyRelease(vk)
            },
        )
    }

    companion object {
        private const val VK_SHIFT = 0x10
        private const val VK_CONTROL = 0x11
        private const val VK_MENU = 0x12 // ALT
        private const val VK_LWIN = 0x5B
        private const val VK_RWIN = 0x5C

        // High bit of GetAsyncKeyState == key currently down.
        private val MODIFIERS = intArrayOf(VK_CONTROL, VK_MENU, VK_SHIFT, VK_LWIN, VK_RWIN)
    }
}
