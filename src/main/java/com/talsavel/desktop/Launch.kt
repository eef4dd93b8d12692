package com.talsavel.desktop

/** What a launch asks for: the command to send, and whether `--background` was given. */
data class Launch(val command: Command, val background: Boolean)
