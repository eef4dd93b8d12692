package com.talsavel.desktop

/** Starting TalsaVel at login. */
interface Autostart {
    fun isOn(): Boolean
    fun set(on: Boolean)

    /** Brings an entry left by an older install up to the current launch command. */
    fun migrate()
}

/** The Settings switch over [autostart]; null where no install backs a login entry. */
class AutostartToggle(private val autostart: Autostart?) {
    val available: Boolean get() = autostart != null
    fun isOn(): Boolean = autostart?.isOn() ?: false
    fun set(on: Boolean) {
        autostart?.set(on)
    }
}
