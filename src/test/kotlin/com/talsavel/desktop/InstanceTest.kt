/*
 * Checks the single-running-copy channel over a Unix domain socket, and how launch arguments pick
 * a command and the first view. The first test binds a server, routes commands through serve into
 * a queue and shows that a second bind is refused. The second shows that a leftover socket file
 * with no listener can be bound again. The third traces LaunchArgs.parse into initialView.
 */
package com.talsavel.desktop

import java.nio.channels.ServerSocketChannel
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class InstanceTest {
    /**
     * The run folder does not exist yet, and the first test binds without creating it, so that
     * test relies on bind making the parent folder.
     */
    private val socket = Files.createTempDirectory("rt").resolve("run/talsavel.sock")

    @Test
    fun `the running copy gets SHOW and LOOKUP, a second bind yields null`() {
        // With nobody listening, send reports false rather than throwing.
        assertFalse(InstanceChannel.send(socket, Command.SHOW))
        val server = assertNotNull(InstanceChannel.bind(socket))
        server.use {
            val got = LinkedBlockingQueue<Command>()
            // The handler runs off the test thread, so a blocking queue with a timed poll carries
            // the commands back in the order they were sent.
            InstanceChannel.serve(server) { got.add(it) }
            assertTrue(InstanceChannel.isAlive(socket))
            // While the first server listens, a second bind yields null instead of taking the
            // socket over.
            assertNull(InstanceChannel.bind(socket))
            assertTrue(InstanceChannel.send(socket, Command.SHOW))
            assertTrue(InstanceChannel.send(socket, Command.LOOKUP))
            assertEquals(Command.SHOW, got.poll(5, TimeUnit.SECONDS))
            assertEquals(Command.LOOKUP, got.poll(5, TimeUnit.SECONDS))
        }
    }

    @Test
    fun `a stale socket file from a crashed copy is taken over`() {
        Files.createDirectories(socket.parent)
        // A socket bound and closed leaves its file behind with nobody listening.
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { it.bind(UnixDomainSocketAddress.of(socket)) }
        assertTrue(Files.exists(socket))
        assertFalse(InstanceChannel.isAlive(socket))
        InstanceChannel.bind(socket).use { assertNotNull(it) }
    }

    @Test
    fun `launch arguments choose the command and the first view`() {
        val show = LaunchArgs.parse(arrayOf())
        val lookup = LaunchArgs.parse(arrayOf("--lookup", "lookup", "--background"))
        assertEquals(Launch(Command.SHOW, false), show)
        assertEquals(Launch(Command.LOOKUP, true), lookup)
        assertNull(lookup.messageForRunning())
        assertEquals(Command.SHOW, LaunchArgs.parse(arrayOf("--lookup")).command)

        assertEquals(MainView(true, Page.LOOKUP, 1), initialView(show, null))
        // A background start, or a LOOKUP command without one, opens with the main view hidden.
        assertFalse(initialView(Launch(Command.SHOW, true), null).visible)
        assertFalse(initialView(Launch(Command.LOOKUP, false), null).visible)
        // A saved page name is trimmed and matched regardless of case; an unknown name such as
        // nope falls back to the LOOKUP page.
        assertEquals(Page.SETTINGS, initialView(Launch(Command.SHOW, true), " settings ").page)
        assertEquals(MainView(true, Page.LOOKUP, 1), initialView(Launch(Command.LOOKUP, true), "nope"))
    }
}
