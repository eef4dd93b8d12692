package com.talsavel.desktop

/**
 * Maps the launcher's CLI args to the command to send through the single-instance socket.
 *
 * `lookup` anywhere in the args maps to LOOKUP, anything else to SHOW. `--background` sets
 * [Launch.background].
 */
internal object LaunchArgs {
    /**
     * Only whole-argument matches count, so "--lookup" yields SHOW; both flags may appear
     * together.
     */
    fun parse(args: Array<String>): Launch =
        Launch(command = if (args.contains("lookup")) Command.LOOKUP else Command.SHOW,
            background = args.contains("--background"))
}
