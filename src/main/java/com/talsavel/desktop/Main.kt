package com.talsavel.desktop

import androidx.compose.ui.window.application
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Entry point. Single-instance, and the listener is bound before the window is shown so a
 * `talsavel lookup` arriving during startup queues up instead of launching a second copy.
 */
fun main(args: Array<String>) {
    val launch = LaunchArgs.parse(args)
    val env = System.getenv()
    val platform = Platform.current(env)
    val socket = platform.socketPath

    if (InstanceChannel.isAlive(socket)) {
        val command = launch.messageForRunning() ?: return  // background launch: nothing to hand over
        // If the handoff fails, fall through and try to become the running instance.
        if (InstanceChannel.send(socket, command)) return
    }

    // If another instance got the socket first, hand over and quit; if binding fails, run
    // without the handoff rather than exit.
    val server = try {
        val opened = InstanceChannel.bind(socket)
        if (opened == null) {
            launch.messageForRunning()?.let { InstanceChannel.send(socket, it) }
            return
        }
        opened
    } catch (error: IOException) {
        System.err.println(
            "talsavel: cannot listen on $socket (${error.message}); running without `talsavel lookup` handoff",
        )
        null
    }
    // Unlimited, so trySend from the listener and hotkey callbacks never fails for lack of room.
    val commands = Channel<Command>(Channel.UNLIMITED)
    // A command-line lookup is queued the same way as one handed over later.
    if (launch.command == Command.LOOKUP) commands.trySend(Command.LOOKUP)
    platform.autostart?.let {
        // On its own thread with failures swallowed, so startup neither waits on it nor dies from
        // it.
        Thread({ runCatching { it.migrate() } }, "talsavel-autostart-migrate").start()
    }
    if (server != null) InstanceChannel.serve(server) { commands.trySend(it) }
    val startHotkey = platform.startHotkey
    // hotkeyTaken is true when registration returns false; with no hotkey it stays false.
    val hotkeyTaken = startHotkey?.let { !it { commands.trySend(Command.LOOKUP) } } ?: false

    val dir = System.getProperty("compose.application.resources.dir")
    val dictionary = DictionaryLocator.open(DictionaryLocator.locate(env, dir))

    val settings = SettingsStore(platform.settingsFile)
    // Write out pending settings when the process exits.
    Runtime.getRuntime().addShutdownHook(Thread({ settings.flush() }, "talsavel-settings-flush"))
    // A notes file that cannot open is reported, and the failed result is passed on.
    val notes = runCatching { DesktopNotesStore.open(platform.notesPath) }
        .onFailure { System.err.println("TalsaVel: cannot open ${platform.notesPath}: $it") }

    val hint = hotkeyHint(platform.os, hotkeyTaken, env)
    val lookupHotkey = lookUpFootLine(platform.os, hotkeyTaken, env)
    application(exitProcessOnExit = true) {
        TalsaVelApp(
            this,
            dictionary,
            commands.receiveAsFlow(),
            platform,
            hotkeyTaken,
            settings,
            hint,
            notes,
            initialView(launch, env["TALSAVEL_OPEN"]),
            lookupHotkey,
        )
    }
}
