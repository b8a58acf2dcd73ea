package alneto.chatcraft.remote

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_TASK
import javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_UNWRAP
import javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN
import javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_WRAP
import javax.net.ssl.SSLEngineResult.Status.BUFFER_OVERFLOW
import javax.net.ssl.SSLEngineResult.Status.CLOSED

/**
 * Framed JSON messages over TLS over an arbitrary byte transport ([sendToTransport] out,
 * [onTransportBytes] in). After the handshake each [Msg] is one frame inside the TLS stream:
 * a 4-byte big-endian length N (1..[MAX_FRAME]) followed by N bytes of the UTF-8 JSON object.
 * A frame of another length, or one that is not a JSON object with a "t", ends the channel.
 *
 * Thread safety: one lock guards the engine and buffers. Transport writes and callbacks are
 * queued under it and run outside it, in order, by whichever thread finds the queue idle; so
 * callbacks may call [send] or [close] re-entrantly and no lock is held while calling out.
 */
class MessageChannel(
    private val engine: SSLEngine,
    private val sendToTransport: (ByteArray) -> Unit,
    private val onMessage: (Msg) -> Unit,
    private val onEstablished: () -> Unit = {},
    private val onEnd: (Throwable?) -> Unit = {},
) {
    private val lock = Any()
    private val actions = ArrayDeque<() -> Unit>()
    private var draining = false
    private var started = false
    private var established = false
    private val outgoing = ArrayDeque<ByteBuffer>() // frames waiting for the handshake / the next wrap
    private val out = ByteArrayOutputStream()        // TLS bytes produced, not yet queued for sending
    private var netIn = ByteBuffer.allocate(engine.session.packetBufferSize)      // write mode
    private var netOut = ByteBuffer.allocate(engine.session.packetBufferSize)
    private var appIn = ByteBuffer.allocate(engine.session.applicationBufferSize) // write mode

    @Volatile var isClosed = false
        private set

    /** Begins the TLS handshake (the client sends its hello). */
    fun start() = locked { if (!started) { started = true; engine.beginHandshake() } }

    fun onTransportBytes(bytes: ByteArray) = locked {
        if (netIn.remaining() < bytes.size) netIn = grow(netIn, bytes.size)
        netIn.put(bytes)
    }

    /** Queues [msg]; it goes out once the handshake is done. Ignored after the end; one over [MAX_FRAME] ends the channel. */
    fun send(msg: Msg) = locked {
        val b = msg.json.toString().toByteArray(Charsets.UTF_8)
        if (b.size > MAX_FRAME) throw IOException("message too large: ${b.size} bytes")
        outgoing.add(ByteBuffer.allocate(4 + b.size).putInt(b.size).put(b).flip())
    }

    /** Sends close_notify and ends the channel; onEnd(null). */
    fun close() = locked { end(null) }

    /** Runs [block] and the engine under the lock, ends the channel on failure, then runs queued actions. */
    private fun locked(block: () -> Unit) {
        val mine = synchronized(lock) {
            if (!isClosed) try { block(); pump() } catch (e: Exception) { end(e) }
            flushOut()
            (!draining && actions.isNotEmpty()).also { if (it) draining = true }
        }
        if (mine) drain()
    }

    private fun drain() {
        while (true) {
            val a = synchronized(lock) { actions.removeFirstOrNull() ?: null.also { draining = false } } ?: return
            // A failing transport or callback ends the channel; that only queues more actions here.
            try { a() } catch (e: Exception) { synchronized(lock) { end(e); flushOut() } }
        }
    }

    private fun post(action: () -> Unit) { flushOut(); actions.add(action) }

    private fun flushOut() {
        if (out.size() == 0) return
        val b = out.toByteArray(); out.reset()
        actions.add { sendToTransport(b) }
    }

    private fun pump() {
        while (started && !isClosed) {
            when (engine.handshakeStatus) {
                NEED_TASK -> while (true) (engine.delegatedTask ?: break).run()
                NEED_WRAP -> wrap(EMPTY)
                NEED_UNWRAP, NEED_UNWRAP_AGAIN -> if (!unwrap()) return
                else -> { // not handshaking: established
                    if (!established) { established = true; post(onEstablished) }
                    while (outgoing.isNotEmpty() && !isClosed) wrap(outgoing.removeFirst())
                    if (!unwrap()) return
                }
            }
        }
    }

    /** Wraps all of [src] into [out]; returns the number of TLS bytes produced. */
    private fun wrap(src: ByteBuffer): Int {
        var total = 0
        while (true) {
            netOut.clear()
            val r = engine.wrap(src, netOut)
            if (r.status == BUFFER_OVERFLOW) { netOut = ByteBuffer.allocate(netOut.capacity() * 2); continue }
            out.write(netOut.array(), 0, netOut.position()); total += netOut.position()
            if (r.status == CLOSED || !src.hasRemaining()) return total
        }
    }

    /** One unwrap step; false when more transport bytes are needed or the peer closed. */
    private fun unwrap(): Boolean {
        netIn.flip()
        val r = try { engine.unwrap(netIn, appIn) } finally { netIn.compact() }
        when (r.status) {
            BUFFER_OVERFLOW -> { appIn = grow(appIn, engine.session.applicationBufferSize); return true }
            CLOSED -> { end(null); return false }
            else -> {}
        }
        if (r.bytesProduced() > 0) readFrames()
        return r.bytesConsumed() > 0 || r.bytesProduced() > 0
    }

    private fun readFrames() {
        appIn.flip()
        while (appIn.remaining() >= 4) {
            val n = appIn.getInt(appIn.position())
            if (n < 1 || n > MAX_FRAME) throw IOException("bad frame length $n")
            if (appIn.remaining() < 4 + n) break
            val b = ByteArray(n); appIn.position(appIn.position() + 4); appIn.get(b)
            val msg = Msg.parse(String(b, Charsets.UTF_8))
            post { onMessage(msg) }
        }
        appIn.compact()
    }

    /** Ends once: sends close_notify when the engine can, drops unsent frames, queues onEnd. */
    private fun end(err: Throwable?) {
        if (isClosed) return
        isClosed = true
        outgoing.clear()
        if (started) try {
            engine.closeOutbound()
            while (!engine.isOutboundDone && wrap(EMPTY) > 0) {}
        } catch (_: Exception) {}
        post { onEnd(err) }
    }

    private fun grow(b: ByteBuffer, extra: Int): ByteBuffer =
        ByteBuffer.allocate(maxOf(b.capacity() * 2, b.position() + extra)).put(b.flip())

    companion object {
        /** Largest frame accepted or sent, in bytes of JSON. */
        const val MAX_FRAME = 1 shl 20
        private val EMPTY: ByteBuffer = ByteBuffer.allocate(0)
    }
}
