// Stand-in for the ChatCraft relay service (a hosted WebSocket hub plus the push services behind it;
// not available here). Written from what RelayClient and the phone need.
package stubs

import alneto.chatcraft.remote.Pin
import alneto.chatcraft.remote.RelayFrames
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * The relay: agents connect to `/v1/agent` and claim their slot by signing a nonce; phones connect
 * to `/v1/phone/<slot>` and get a channel on that agent's socket (binary frames wrapped with
 * [RelayFrames]). Pushes are printed and recorded in [delivered] instead of being sent.
 */
class RelayServer(port: Int = 0) {
    private class Agent(val nonce: ByteArray) {
        var slot: String? = null
        val phones = HashMap<Int, WebSocket>()
        var nextCh = 1
        var deadman: Pair<Long, JsonArray>? = null
    }
    private class Phone(val agent: WebSocket, val ch: Int)

    /** Every push item delivered, with "via" set to "push" or "deadman"; thread-safe. */
    val delivered: MutableList<JsonObject> = CopyOnWriteArrayList()
    private val agents = HashMap<String, WebSocket>()               // claimed slot -> agent socket
    private val pendingDeadman = HashMap<String, ScheduledFuture<*>>()
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "relay-deadman").apply { isDaemon = true } }
    private val started = CountDownLatch(1)
    private val lock = Any()

    private val server = object : WebSocketServer(InetSocketAddress(port)) {
        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = synchronized(lock) { opened(conn, handshake.resourceDescriptor.substringBefore('?')) }
        override fun onMessage(conn: WebSocket, message: String) = synchronized(lock) { text(conn, message) }
        override fun onMessage(conn: WebSocket, message: ByteBuffer) = synchronized(lock) { binary(conn, message) }
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = synchronized(lock) { closed(conn) }
        override fun onError(conn: WebSocket?, ex: Exception) { if (conn == null) { System.err.println("relay: $ex"); started.countDown() } }
    }.apply { isReuseAddr = true; connectionLostTimeout = 30 }

    /** The bound port (valid after [start]). */
    val port: Int get() = server.port

    fun start() { server.start(); started.await(10, TimeUnit.SECONDS) }

    fun stop() { server.stop(1000); timer.shutdownNow() }

    private fun opened(conn: WebSocket, path: String) {
        if (path == "/v1/agent") {
            val a = Agent(ByteArray(32).also { SecureRandom().nextBytes(it) })
            conn.setAttachment(a)
            conn.send(json("nonce") { addProperty("nonce", b64(a.nonce)) })
            return
        }
        val agent = if (path.startsWith("/v1/phone/")) agents[path.removePrefix("/v1/phone/")] else null
        if (agent == null) { conn.close(4404, "unknown slot"); return }
        val a = agent.getAttachment<Agent>()
        val ch = a.nextCh++
        a.phones[ch] = conn
        conn.setAttachment(Phone(agent, ch))
        agent.send(json("open") { addProperty("ch", ch) })
    }

    private fun text(conn: WebSocket, message: String) {
        val a = conn.getAttachment<Any>() as? Agent ?: return
        val o = try { JsonParser.parseString(message).asJsonObject } catch (_: Exception) { return }
        when (o.get("t")?.asString) {
            "claim" -> claim(conn, a, o)
            "close" -> a.phones.remove(o.get("ch").asInt)?.close(1000, "agent closed the channel")
            "push" -> deliver("push", o.getAsJsonArray("items"))
            "deadman" -> a.deadman = o.get("afterSec").asLong to o.getAsJsonArray("items")
        }
    }

    private fun claim(conn: WebSocket, a: Agent, o: JsonObject) {
        val ok = try {
            val spki = Base64.getDecoder().decode(o.get("spki").asString)
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
            val verified = Signature.getInstance("SHA256withECDSA").run {
                initVerify(key); update(a.nonce); verify(Base64.getDecoder().decode(o.get("sig").asString))
            }
            if (verified) a.slot = Pin.slot(Pin.sha256(spki))
            verified
        } catch (_: Exception) { false }
        val slot = a.slot
        if (!ok || slot == null) { conn.close(4401, "bad claim"); return }
        // A newer socket for the slot replaces the old one; claiming again cancels the dead-man push.
        agents.put(slot, conn)?.takeIf { it !== conn }?.close(1000, "replaced")
        pendingDeadman.remove(slot)?.cancel(false)
        println("relay: agent $slot claimed")
        conn.send(json("claimed") {})
    }

    private fun binary(conn: WebSocket, message: ByteBuffer) {
        val bytes = ByteArray(message.remaining()).also { message.get(it) }
        when (val s = conn.getAttachment<Any>()) {
            is Phone -> if (s.agent.isOpen) s.agent.send(RelayFrames.data(s.ch, bytes))
            is Agent -> RelayFrames.parse(bytes)?.let { (ch, payload) -> s.phones[ch]?.takeIf { it.isOpen }?.send(payload) }
        }
    }

    private fun closed(conn: WebSocket) {
        when (val s = conn.getAttachment<Any>()) {
            is Phone -> {
                val a = s.agent.getAttachment<Agent>()
                if (a.phones.remove(s.ch) === conn && s.agent.isOpen) s.agent.send(json("close") { addProperty("ch", s.ch) })
            }
            is Agent -> {
                s.phones.values.toList().forEach { it.close(1001, "agent left") }
                s.phones.clear()
                val slot = s.slot ?: return
                if (agents[slot] === conn) agents.remove(slot) else return
                println("relay: agent $slot dropped")
                val (after, items) = s.deadman ?: return
                pendingDeadman[slot] = timer.schedule({
                    synchronized(lock) { if (pendingDeadman.remove(slot) != null) deliver("deadman", items) }
                }, after, TimeUnit.SECONDS)
            }
        }
    }

    /** Stands in for the push services: one printed line and one [delivered] entry per item. */
    private fun deliver(via: String, items: JsonArray?) {
        for (e in items ?: return) {
            val item = e.asJsonObject.deepCopy().apply { addProperty("via", via) }
            println("$via: platform=${item.get("platform")?.asString} token=${item.get("token")?.asString} payload=${item.get("payload")?.asString}")
            delivered.add(item)
        }
    }

    private fun json(t: String, fill: JsonObject.() -> Unit) = JsonObject().apply { addProperty("t", t); fill() }.toString()
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
}

/** `RelayServer [port]` (default 8080): runs until killed. */
fun main(args: Array<String>) {
    val relay = RelayServer(args.firstOrNull()?.toInt() ?: 8080)
    relay.start()
    println("relay listening on ws://127.0.0.1:${relay.port}")
}
