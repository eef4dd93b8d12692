package com.talsavel.desktop

/** What a launch asks for: the command to send, and whether `--background` was given. */
data class Launch(val command: Command, val background: Boolean)

/** The command to hand to an already-running instance, or null for a background launch. */
fun Launch.messageForRunning(): Command? = if (background) null else command

/** The main window state to start with, given the launch and an optional page name to open. */
fun initialView(launch: Launch, openAtStart: String?): MainView {
    // A known page name opens that page even for a background launch.
    Page.parse(openAtStart)?.let { return MainView().open(it) }
    // An unknown page name still opens the window, on the lookup page.
    if (openAtStart != null) return MainView().open(Page.LOOKUP)
    // Otherwise only a foreground show starts with the window up.
    return if (launch.command == Command.SHOW && !launch.background) MainView().open(Page.LOOKUP) else MainView()
}
