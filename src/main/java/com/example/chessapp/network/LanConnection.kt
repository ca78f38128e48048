/*
 * Carries one text message per line over TCP, either accepting on a fixed port or connecting to an
 * address, each on its own thread. serve blocks reading lines until the socket ends. host and join
 * then wait for or retry a new link, and giveUp reports the final state and closes.
 */
package com.example.chessapp.network

import com.example.chessapp.network.ConnectionState.*
import java.io.PrintWriter
import java.net.*
import java.util.concurrent.Executors
import kotlin.concurrent.thread

enum class ConnectionState { CONNECTING, CONNECTED, FAILED, DISCONNECTED }

/** A message a line over TCP; after a drop the joiner connects again. */
class LanConnection(private val onMessage: (String) -> Unit, private val onState: (ConnectionState) -> Unit) {
    @Volatile internal var socket: Socket? = null
    @Volatile private var server: ServerSocket? = null
    @Volatile private var out: PrintWriter? = null
    @Volatile private var closed = false
    private var connectedOnce = false
    private val sender = Executors.newSingleThreadExecutor()

    fun host(onAddress: (String?) -> Unit) = thread {
        runCatching {
            ServerSocket(47317).use {
                server = it
                onAddress(NetworkInterface.getNetworkInterfaces().toList().flatMap { i -> i.inetAddresses.toList() }
                    .firstOrNull { a -> a is Inet4Address && !a.isLoopbackAddress }?.hostAddress)
                // Accept waits without limit for the first peer. After a served link ends, a 15 s
                // timeout makes accept throw, so the host gives up when nobody returns.
                while (!closed) serve(it.accept()).also { _ -> it.soTimeout = 15_000 }
            }
        }
        giveUp()
    }

    fun join(address: String) = thread {
        var tries = 0
        // One attempt before any link. After a drop there are up to five, a second apart, and the
        // count restarts after each success.
        while (!closed && tries++ < (if (connectedOnce) 5 else 1)) {
            if (connectedOnce) Thread.sleep(1000)
            runCatching { Socket().apply { connect(InetSocketAddress(address, 47317), 3000) } }.onSuccess { serve(it); tries = 0 }
        }
        giveUp()
    }

    private fun serve(socket: Socket) {
        this.socket = socket
        out = PrintWriter(socket.getOutputStream(), true)
        connectedOnce = true
        onState(CONNECTED)
        runCatching { socket.getInputStream().bufferedReader().forEachLine(onMessage) }
        socket.close()
        if (!closed) onState(CONNECTING)
    }

    private fun giveUp() {
        if (!closed) onState(if (connectedOnce) DISCONNECTED else FAILED)
        close()
    }

    fun send(message: String) {
        // A single sender thread keeps writes off the caller and in order. After close, rejected
        // sends are dropped.
        runCatching { sender.execute { out?.println(message) } }
    }

    fun close() {
        closed = true
        runCatching {
            server?.close()
            // Closing the server unblocks accept; the socket closes only after the sends already
            // queued.
            sender.execute { socket?.close() }
            sender.shutdown()
        }
    }
}
