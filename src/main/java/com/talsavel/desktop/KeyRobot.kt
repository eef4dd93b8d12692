package com.talsavel.desktop

/** The thin surface of `java.awt.Robot` used to press and release keys, kept injectable. */
interface KeyRobot {
    /**
     * vk is a java.awt.event.KeyEvent VK_ code, as Robot.keyPress takes.
     */
    fun press(vk: Int)
    fun release(vk: Int)
}
