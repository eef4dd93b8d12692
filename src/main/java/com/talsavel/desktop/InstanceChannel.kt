package com.talsavel.desktop

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress

/**
 * Single-instance control channel over a per-user Unix socket.
 *
 * A Unix domain socket gives a mutex plus IPC in one: the socket file is the rendezvous point
 * (a second instance sends a command to the running one), and a stale file from a crashed
 * instance is reclaimed.
 *
 * Wire protocol: the sender writes one [Command] name plus '\n' and closes; the running window
 * reads it and passes the command to its handler.
 */
object InstanceChannel {
    /** Socket path from the environment, in priority: XDG runtime dir → per-user cache dir. */
    fun socketPath(env: Map<String, String>): Path =
        env["XDG_RUNTIME_DIR"]
            ?.let { Paths.get(it, "talsavel.sock") }
            ?: Paths.get(System.getProperty("user.home"), ".cache", "talsavel", "talsavel.sock")

    /**
     * Sends [command] to the running window over a Unix domain socket. Returns false (no throw)
     * when any I/O error occurs, e.g. no listener behind the path.
     *
     * The payload is line-delimited: [Command] name and '\n' in one write.
     */
    fun send(path: Path, command: Command): Boolean = try {
        SocketChannel.open(StandardProtocolFamily.UNIX).use { ch ->
            ch.connect(UnixDomainSocketAddress.of(path))
            ch.write(ByteBuffer.wrap("${command.name}\n".toByteArray()))
        }
        true
    } catch (_: IOException) {
        false
    }

    /**
     * Binds the control socket, taking the single-instance mutex. Returns null when another live
     * instance already holds [path]; a stale file (a previous instance that crashed without
     * unbinding) is deleted before binding.
     *
     * The check-and-bind runs inside an exclusive lock on a sibling `.lock` file
     * ([resolveSibling]), which serializes concurrent instances so at most one unlinks a stale
     * file and binds, while a live holder's socket is never clobbered.
     *
     * Unlike [send], a bind failure propagates rather than collapsing to null: null is reserved for
     * "another instance is running".
     *
     * @param posix whether to restrict the parent directory to its owner; defaults to whether the
     *   default file system supports POSIX attributes.
     */
    @Suppress("SpreadOperator")
    fun bind(
        path: Path,
        posix: Boolean = FileSystems.getDefault().supportedFileAttributeViews().contains("posix"),
    ): ServerSocketChannel? {
        // Restrict the parent directory to its owner (0700) before the socket appears in it, so
        // other users can't reach the socket.
        if (posix) {
            Files.createDirectories(
                path.parent,
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
            )
        } else {
            Files.createDirectories(path.parent)
        }
        val lockFile = path.resolveSibling("${path.fileName}.lock")

        // The lock is released when this block exits, including on the early null return, while
        // the bound channel is handed out.
        val server = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { lock ->
            lock.lock().use {
                if (Files.exists(path)) {
                    // A connect succeeds only if something is listening, so a live holder's file
                    // is left untouched.
                    if (isAlive(path)) return null
                    // Binding fails while the path still exists, so the stale file must go first.
                    Files.deleteIfExists(path)
                }
                // A bind failure leaves no listener behind, so close the half-open channel before
                // rethrowing.
                val channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
                try {
                    // Only bind needs this guard: opening threw nothing here, so there is no
                    // channel to leak.
                    channel.bind(UnixDomainSocketAddress.of(path))
                } catch (failure: IOException) {
                    channel.close()
                    throw failure
                }
                channel
            }
        }
        // Best-effort cleanup so the next launch can bind without seeing a stale file.
        path.toFile().deleteOnExit()
        return server
    }

    /** True if a process is already listening on [path] — a live instance, versus a stale file. */
    internal fun isAlive(path: Path): Boolean = try {
        // The probe sends no bytes, so the running listener reads an empty line that matches no
        // command and ignores it.
        SocketChannel.open(StandardProtocolFamily.UNIX).use { it.connect(UnixDomainSocketAddress.of(path)) }
        true
    } catch (_: IOException) {
        false
    }

    /**
     * Reads commands on a daemon thread, parses line-delimited [Command] names, invokes [onCommand].
     *
     * Handlers run synchronously on that single thread: long-running work from one command blocks
     * the next accept, so heavyweight handling must dispatch off-thread.
     * I/O errors from a client are swallowed and the loop keeps serving while the server is open.
     */
    fun serve(server: ServerSocketChannel, onCommand: (Command) -> Unit): Thread =
        serve(server, ServerSocketChannel::accept, onCommand)

    // Seam for tests: lets a test inject its own accept call.
    internal fun serve(
        server: ServerSocketChannel,
        accept: (ServerSocketChannel) -> SocketChannel,
        onCommand: (Command) -> Unit,
    ): Thread = Thread(
        Runnable {
            while (server.isOpen) {
                val connection = try {
                    // Closing the server makes a blocked accept throw, which is how the loop is
                    // stopped.
                    accept(server)
                } catch (_: IOException) {
                    if (server.isOpen) {
                        // A failed accept on a still-open server must not end the command loop;
                        // back off so spinning here can't peg a core.
                        Thread.sleep(ACCEPT_BACKOFF_MS)
                        continue
                    }
                    // The server was closed, so the failed accept means shutdown.
                    return@Runnable
                }
                try {
                    connection.use { ch ->
                        // A command may arrive across several reads, so keep reading.
                        val buf = ByteBuffer.allocate(32)
                        // Stops on EOF (-1), on a zero-byte read, or when 32 bytes are in; longer
                        // input is cut there.
                        while (ch.read(buf) > 0 && buf.hasRemaining()) Unit // read to EOF or buffer full
                        // Only the first line counts; trim also drops a trailing '\r' and spaces.
                        val line = String(buf.array(), 0, buf.position()).substringBefore('\n').trim()
                        // Names are matched exactly and case-sensitively; unknown text is dropped
                        // without reply.
                        Command.entries.firstOrNull { it.name == line }?.let(onCommand)
                    }
                } catch (_: IOException) {
                    // A failed client doesn't poison the listener; keep serving.
                }
            }
        },
        "talsavel-socket",
    ).apply {
        // A daemon thread, so a pending accept never keeps the JVM alive at exit.
        isDaemon = true
        start()
    }

    // Backoff after a failed accept, applied only while the server is still open.
    private const val ACCEPT_BACKOFF_MS = 100L
}
