/*
 * Runs the agent's relay link as a connect, listen and reconnect loop on one daemon scheduler
 * thread. The socket listener joins fragmented messages, sends JSON text to onControl and routes
 * binary frames by channel number to the matching AgentConnection. A drop closes every channel,
 * clears the claim and schedules the next connect. The relay first sends "nonce", which the agent
 * answers with a signed claim; only after "claimed" arrives do push and dead-man messages go out.
 * Every outgoing message passes through one send chain, so sends from listener, scheduler and
 * caller threads go out one at a time.
 */
package alneto.chatcraft.agent

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import alneto.chatcraft.remote.PushCrypto
import alneto.chatcraft.remote.RelayFrames
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.security.Signature
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The agent's outbound leg to the relay. Keeps one WebSocket open,
 * multiplexes up to [MAX_CONNECTIONS] logical chats over it (one
 * [AgentConnection] per channel), claims the agent by signing the relay's
 * nonce with the agent private key, and sends encrypted push payloads for
 * the phone's stored device tokens. Reconnects with capped exponential backoff.
 */
class RelayClient(
    private val relayUrl: String,
    private val services: AgentServices,
    private val onState: (String) -> Unit = {},
) {
    private val http = HttpClient.newHttpClient()
    // This one thread runs connect, each reconnect delay and each handshake timeout; as a daemon
    // thread it does not keep the JVM alive.
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "relay-client").apply { isDaemon = true } }
    private val running = AtomicBoolean(false)
    // Listener callbacks, scheduler tasks and channel callbacks all touch this map, so each access
    // locks on it.
    private val connections = HashMap<Int, AgentConnection>()
    @Volatile private var ws: WebSocket? = null
    @Volatile private var claimed = false
    // Read and changed only in dropped and on "claimed"; it doubles after each drop and goes back
    // to 1 only on "claimed".
    private var backoffSec = 1L
    // Tail of the send chain; each new send is appended behind it.
    private var sendChain: CompletableFuture<*> = CompletableFuture.completedFuture(null)

    /** True once the phone has claimed this agent — gates token push + the dead-man switch. */
    val isClaimed: Boolean get() = claimed

    fun start() {
        // compareAndSet turns a second start into a no-op while already running.
        if (running.compareAndSet(false, true)) scheduler.execute { connect() }
    }

    fun stop() {
        running.set(false)
        ws?.sendClose(WebSocket.NORMAL_CLOSURE, "bye")
        scheduler.shutdownNow()
    }

    private fun connect() {
        if (!running.get()) return
        // New buffers for each attempt, so fragments from a dead socket never mix into the next
        // one.
        val textBuf = StringBuilder()
        val binBuf = ByteArrayOutputStream()
        http.newWebSocketBuilder().buildAsync(URI.create("$relayUrl/v1/agent"), object : WebSocket.Listener {
            // request(1) pulls one message at a time; each callback asks for the next one before
            // returning.
            override fun onOpen(webSocket: WebSocket) { ws = webSocket; webSocket.request(1) }
            override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                textBuf.append(data)
                if (last) {
                    val text = textBuf.toString(); textBuf.setLength(0)
                    // A control message that is not a JSON object or has bad fields is ignored and
                    // the socket stays open.
                    try { onControl(webSocket, JsonParser.parseString(text).asJsonObject) } catch (_: Exception) {}
                }
                webSocket.request(1); return null
            }
            override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
                val arr = ByteArray(data.remaining()); data.get(arr); binBuf.write(arr)
                if (last) {
                    val frame = binBuf.toByteArray(); binBuf.reset()
                    // Frames that RelayFrames.parse rejects, or that name a channel with no
                    // connection, are dropped.
                    RelayFrames.parse(frame)?.let { (ch, payload) ->
                        synchronized(connections) { connections[ch] }?.onTransportBytes(payload)
                    }
                }
                webSocket.request(1); return null
            }
            override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? { dropped(); return null }
            override fun onError(webSocket: WebSocket, error: Throwable) { dropped() }
        }).exceptionally { dropped(); null }
    }

    private fun dropped() {
        claimed = false
        ws = null
        val toClose: List<AgentConnection>
        // Takes a snapshot under the lock, then closes outside it, so AgentConnection.close never
        // runs while the map is held.
        synchronized(connections) { toClose = connections.values.toList(); connections.clear() }
        toClose.forEach { try { it.close() } catch (_: Exception) {} }
        onState("offline")
        if (running.get()) {
            val delay = backoffSec
            // Delays run 1, 2, 4, 8, 16, 30, 30 seconds over successive drops.
            backoffSec = (backoffSec * 2).coerceAtMost(30)
            // schedule throws once stop has shut the scheduler down; the retry is then skipped.
            try { scheduler.schedule({ connect() }, delay, TimeUnit.SECONDS) } catch (_: Exception) {}
        }
    }

    private fun onControl(socket: WebSocket, o: JsonObject) {
        when (o.get("t")?.asString) {
            "open" -> {
                val ch = o.get("ch").asInt
                // With 8 channels open, a ninth "open" gets an immediate close reply and no
                // connection.
                val full = synchronized(connections) { connections.size >= MAX_CONNECTIONS }
                if (full) { sendText("""{"t":"close","ch":$ch}"""); return }
                val conn = AgentConnection(
                    services,
                    { bytes -> sendBinary(RelayFrames.data(ch, bytes)) },
                    { _ -> synchronized(connections) { connections.remove(ch) }; sendText("""{"t":"close","ch":$ch}""") },
                )
                synchronized(connections) { connections[ch] = conn }
                // Close the channel if it is still unauthenticated after HANDSHAKE_TIMEOUT_MS.
                try {
                    scheduler.schedule({
                        synchronized(connections) {
                            // The identity check keeps this timeout from closing a newer
                            // connection that reuses the same channel number.
                            if (connections[ch] === conn && !conn.isAuthed) conn.close()
                        }
                    }, HANDSHAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                } catch (_: Throwable) {}
                // Started only after being put in the map, so its first incoming frames can find
                // it.
                conn.start()
            }
            "close" -> synchronized(connections) { connections.remove(o.get("ch").asInt) }?.close()
            "nonce" -> {
                // The decoded nonce bytes are signed with the agent key; the relay gets the DER
                // SPKI public key from the certificate to check the signature.
                val nonce = Base64.getDecoder().decode(o.get("nonce").asString)
                val sig = Signature.getInstance("SHA256withECDSA").apply {
                    initSign(services.identity.privateKey); update(nonce)
                }.sign()
                val obj = JsonObject().apply {
                    addProperty("t", "claim")
                    addProperty("spki", Base64.getEncoder().encodeToString(services.identity.certificate.publicKey.encoded))
                    addProperty("sig", Base64.getEncoder().encodeToString(sig))
                }
                sendText(obj.toString())
            }
            "claimed" -> { claimed = true; backoffSec = 1; onState("online"); armDeadman() }
        }
    }

    // Serialize all WebSocket sends through a chain so concurrent sends
    // never overlap (java.net.http does not allow concurrent sends).
    private fun sendText(text: String) {
        // With no open socket, the message is dropped without notice.
        val s = ws ?: return
        chain { s.sendText(text, true) }
    }

    private fun sendBinary(bytes: ByteArray) {
        val s = ws ?: return
        chain { s.sendBinary(ByteBuffer.wrap(bytes), true) }
    }

    @Synchronized
    private fun chain(op: () -> CompletableFuture<*>) {
        // handle turns a failed earlier send into a normal result, so one error does not stop
        // later sends; thenCompose starts op only after the earlier send completes.
        sendChain = sendChain.handle { _, _ -> null }.thenCompose { op() }
    }

    /** Encrypt `(title, body, kind)` for each of the phone's stored devices. */
    private fun items(title: String, body: String, kind: String): JsonArray {
        val arr = JsonArray()
        for (d in services.devices.list()) {
            // Devices without a push token are skipped.
            val token = d.pushToken ?: continue
            val payload = JsonObject().apply {
                addProperty("title", title); addProperty("body", body)
                addProperty("kind", kind); addProperty("ts", System.currentTimeMillis())
            }
            // Each device's payload is encrypted with its own pushKey and id.
            val env = PushCrypto.encrypt(d.pushKey, d.id, payload)
            arr.add(JsonObject().apply {
                addProperty("platform", d.platform); addProperty("token", token)
                d.apnsEnv?.let { addProperty("apnsEnv", it) }
                addProperty("payload", env.toString())
            })
        }
        return arr
    }

    /** Fire a direct push to the phone(s) through the relay. */
    fun notifyPhones(title: String, body: String, kind: String) {
        if (!claimed) return
        val arr = items(title, body, kind)
        // With no device holding a token, nothing is sent.
        if (arr.size() > 0) sendText(JsonObject().apply { addProperty("t", "push"); add("items", arr) }.toString())
    }

    /** Arm the dead-man switch: fire an agentOffline push if we don't reconnect in time. */
    fun armDeadman(afterSec: Long = 600) {
        if (!claimed) return
        // The items are encrypted now, so their "ts" is the time of arming, not of firing.
        val arr = items("ChatCraft", "Your computer went offline", "agentOffline")
        if (arr.size() > 0) sendText(JsonObject().apply {
            addProperty("t", "deadman"); addProperty("afterSec", afterSec); add("items", arr)
        }.toString())
    }

    companion object {
        /** Max simultaneous chats over one relay link. */
        const val MAX_CONNECTIONS = 8
        /** A channel must authenticate within this, else it's closed. */
        const val HANDSHAKE_TIMEOUT_MS = 30_000L
    }
}
