// Stand-in for the ChatCraft phone app (a mobile app; not available here). A console client that
// speaks the phone side of the protocol through the relay.
package stubs

import alneto.chatcraft.agent.AgentIdentity
import alneto.chatcraft.remote.MessageChannel
import alneto.chatcraft.remote.Msg
import alneto.chatcraft.remote.Pin
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509TrustManager
import kotlin.system.exitProcess
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * A client-mode TLS 1.3 engine that trusts the agent's self-signed certificate only when
 * `Pin.slot(Pin.spkiSha256(cert))` equals [slot] (the pairing link's `s`).
 */
fun phoneEngine(slot: String): SSLEngine {
    val pinned = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException("no client certificates")
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            if (chain.isEmpty() || Pin.slot(Pin.spkiSha256(chain[0])) != slot) throw CertificateException("certificate does not match slot $slot")
        }
        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    }
    val ctx = SSLContext.getInstance("TLSv1.3").apply { init(null, arrayOf(pinned), null) }
    return ctx.createSSLEngine().apply { useClientMode = true; enabledProtocols = arrayOf("TLSv1.3") }
}

/**
 * `phone <relay ws URL> <pairing link> <file>`: pairs and saves slot, deviceId, deviceSecret and
 * pushKey in <file>. `phone <relay ws URL> <file>`: authenticates with them. Then each JSON object
 * on a line of stdin is sent, and each message received is printed as one JSON line.
 */
fun main(args: Array<String>) {
    if (args.size !in 2..3) { System.err.println("usage: phone <relay ws URL> [<pairing link>] <file>"); exitProcess(2) }
    val file = File(args.last())
    val link = if (args.size == 3) args[1].substringAfter('?').split('&')
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) } else null
    val saved = if (link == null) JsonParser.parseString(file.readText()).asJsonObject else null
    val slot = link?.get("s") ?: saved!!.get("slot").asString
    val ready = CountDownLatch(1)
    val phone = PhoneLink(args[0], slot, { msg ->
        println(msg.json)
        if (msg.t == "paired") AgentIdentity.writePrivate(file, msg.json.deepCopy().apply {
            remove("t"); addProperty("slot", slot)
        }.toString().toByteArray())
        if (msg.t == "paired" || msg.t == "welcome") ready.countDown()
    }, onEstablished = {
        send(Msg.of("hello") { addProperty("v", 1); addProperty("app", "phone") })
        send(if (link != null) Msg.of("pair") {
            addProperty("pairSecret", link["k"]); addProperty("deviceName", "phone stand-in"); addProperty("platform", "android")
            addProperty("pushToken", "stub-" + Pin.hex(ByteArray(8).also { SecureRandom().nextBytes(it) }))
        } else Msg.of("auth") {
            addProperty("deviceId", saved!!.get("deviceId").asString); addProperty("secret", saved.get("deviceSecret").asString)
        })
    }, onEnd = { err ->
        System.err.println("channel ended" + (err?.let { ": $it" } ?: ""))
        exitProcess(if (err == null && ready.count == 0L) 0 else 1)
    })
    ready.await()
    for (line in System.`in`.bufferedReader().lineSequence()) {
        if (line.isBlank()) continue
        val o: JsonObject = try { JsonParser.parseString(line).asJsonObject } catch (_: Exception) { System.err.println("not a JSON object: $line"); continue }
        phone.send(Msg(o))
    }
    phone.close()
}

/**
 * A phone's end of one relay channel: the WebSocket to `<relayUrl>/v1/phone/<slot>` carrying a
 * [MessageChannel] with [phoneEngine]. Connects and starts the TLS handshake on construction;
 * throws when the relay can't be reached.
 */
class PhoneLink(
    relayUrl: String,
    slot: String,
    onMessage: (Msg) -> Unit,
    onEstablished: PhoneLink.() -> Unit = {},
    onEnd: (Throwable?) -> Unit = {},
) {
    private lateinit var channel: MessageChannel
    private val ws = object : WebSocketClient(URI("${relayUrl.trimEnd('/')}/v1/phone/$slot")) {
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) {}
        override fun onMessage(bytes: ByteBuffer) = channel.onTransportBytes(ByteArray(bytes.remaining()).also { bytes.get(it) })
        override fun onClose(code: Int, reason: String?, remote: Boolean) { System.err.println("relay closed: $code $reason"); channel.close() }
        override fun onError(ex: Exception) = System.err.println("relay error: $ex")
    }

    init {
        channel = MessageChannel(phoneEngine(slot), { ws.send(it) }, onMessage, { onEstablished() }, { err -> ws.close(); onEnd(err) })
        if (!ws.connectBlocking(10, TimeUnit.SECONDS)) throw IllegalStateException("cannot reach the relay")
        channel.start()
    }

    val isClosed: Boolean get() = channel.isClosed
    fun send(msg: Msg) = channel.send(msg)
    fun close() = channel.close()
}
