/*
 * Runs one phone's connection over a MessageChannel built on a server-side TLS engine, as a
 * three-state machine: the phone's hello, then either pairing with a secret that services.pairing
 * must accept or logging in with a stored device secret, then authenticated traffic. The channel
 * delivers decoded messages to onMessage, and replies leave through send and the transport
 * callback. After login, push-token and device-list/remove requests are answered here, and every
 * other type is forwarded to services.handler. When the channel ends, the handler is told before
 * the caller's onEnd runs.
 */
package alneto.chatcraft.agent

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import alneto.chatcraft.remote.MessageChannel
import alneto.chatcraft.remote.Msg
import alneto.chatcraft.remote.Tls

// Longest push token accepted from a phone.
private const val MAX_PUSH_TOKEN = 4096

/**
 * Drives one phone connection: transport bytes → TLS → framed messages → pairing/auth → the
 * authenticated protocol. Transport-agnostic: bytes in via [onTransportBytes],
 * bytes out via the send callback. The first message picks the flow: `pair` (consume a code and mint
 * credentials) or `auth` (verify a stored secret). Either way, an authenticated session can then
 * manage paired phones.
 */
class AgentConnection(
    private val services: AgentServices,
    sendToTransport: (ByteArray) -> Unit,
    onEnd: (Throwable?) -> Unit = {},
) {
    // States only move forward, and any message out of order before AUTHED gets an error and
    // closes the connection.
    private enum class State { AWAIT_HELLO, AWAIT_LOGIN, AUTHED }

    // The same array is passed to both keyStore and serverEngine.
    private val password = CharArray(0)
    private val channel: MessageChannel
    private var state = State.AWAIT_HELLO

    /** The authenticated paired phone's id, set once login succeeds. */
    var deviceId: String? = null
        private set
    val isAuthed: Boolean get() = state == State.AUTHED

    init {
        channel = MessageChannel(
            Tls.serverEngine(services.identity.keyStore(password), password),
            sendToTransport,
            ::onMessage,
            onEstablished = { send(Msg.of("hello") {
                addProperty("v", 1); addProperty("app", "agent"); addProperty("ver", services.agentVersion)
            }) },
            onEnd = { err -> services.handler.onClosed(this); onEnd(err) },
        )
    }

    fun start() = channel.start()
    fun onTransportBytes(bytes: ByteArray) = channel.onTransportBytes(bytes)
    fun close() = channel.close()
    val isClosed: Boolean get() = channel.isClosed
    fun send(msg: Msg) = channel.send(msg)
    // The req field is added only when non-null, so the phone can match the error to its request.
    fun sendErr(req: String?, code: String, message: String) = send(Msg.of("err") {
        if (req != null) addProperty("req", req); addProperty("code", code); addProperty("msg", message)
    })

    // Every rejection sends the error first and then closes, so no rejected connection stays open.
    private fun reject(msg: Msg, code: String, message: String) { sendErr(msg.req, code, message); close() }

    private fun onMessage(msg: Msg) {
        when (state) {
            State.AWAIT_HELLO -> if (msg.t == "hello") state = State.AWAIT_LOGIN
                else reject(msg, "unexpected", "hello first")
            State.AWAIT_LOGIN -> when (msg.t) {
                "pair" -> onPair(msg)
                "auth" -> onAuth(msg)
                else -> reject(msg, "unexpected", "pair or auth first")
            }
            State.AUTHED -> onAuthed(msg)
        }
    }

    private fun onPair(msg: Msg) {
        val secret = msg.str("pairSecret")
        // A missing secret and a refused secret give the same error.
        if (secret == null || !services.pairing.consume(secret)) {
            reject(msg, "bad_pair_secret", "pairing code is invalid or expired"); return
        }
        val issued = services.devices.add(
            name = msg.str("deviceName") ?: "phone",
            platform = msg.str("platform") ?: "unknown",
            pushToken = msg.str("pushToken"),
            apnsEnv = msg.str("apnsEnv"),
        ) ?: run { reject(msg, "device_limit", "too many paired phones"); return }
        // deviceId is set before state so that onAuthed can find it on the next message.
        deviceId = issued.deviceId
        state = State.AUTHED
        // The device secret and push key are sent only in this reply.
        send(Msg.of("paired") {
            addProperty("deviceId", issued.deviceId)
            addProperty("deviceSecret", issued.deviceSecret)
            addProperty("pushKey", issued.pushKey)
        })
    }

    private fun onAuth(msg: Msg) {
        val id = msg.str("deviceId"); val secret = msg.str("secret")
        // A missing id, a missing secret and a wrong secret all give the same bad_auth reply.
        if (id == null || secret == null || !services.devices.authenticate(id, secret)) {
            reject(msg, "bad_auth", "unknown device"); return
        }
        deviceId = id
        state = State.AUTHED
        send(Msg.of("welcome") {
            addProperty("agentName", services.agentName)
            addProperty("agentVer", services.agentVersion)
            add("sessions", services.sessionsProvider())
            addProperty("lastSeq", 0)
            addProperty("updateAvailable", false)
        })
    }

    private fun onAuthed(msg: Msg) {
        val id = deviceId
        // Every authenticated message re-checks that the device still exists, so a phone removed
        // elsewhere is closed on its next message.
        if (id == null || services.devices.get(id) == null) { reject(msg, "bad_auth", "device removed"); return }
        when (msg.t) {
            // Device management is answered here; everything else goes to the session handler.
            "hello" -> {} // idempotent
            "push.token" -> {
                val token = msg.str("token")
                // A blank or longer-than-4096-character token is dropped without any reply;
                // platform defaults to android, and platform and apnsEnv are cut to 16 characters.
                if (!token.isNullOrBlank() && token.length <= MAX_PUSH_TOKEN) {
                    services.devices.updatePushToken(
                        id, token, (msg.str("platform") ?: "android").take(16), msg.str("apnsEnv")?.take(16))
                }
            }
            "device.list" -> send(Msg.of("device.list") {
                val arr = JsonArray()
                for (d in services.devices.list()) arr.add(JsonObject().apply {
                    addProperty("id", d.id); addProperty("name", d.name)
                    addProperty("platform", d.platform); addProperty("lastSeen", d.lastSeen)
                })
                add("devices", arr)
                msg.req?.let { addProperty("req", it) }
            })
            "device.remove" -> {
                val target = msg.str("id")
                // This is false when the id is missing or remove refuses, and the phone then gets
                // an err with code unexpected.
                val ok = target != null && services.devices.remove(target)
                send(Msg.of(if (ok) "ack" else "err") {
                    msg.req?.let { addProperty("req", it) }
                    if (!ok) { addProperty("code", "unexpected"); addProperty("msg", "no such device") }
                })
                // Removing its own device closes the connection after the reply is sent; a null
                // target never matches, because id is non-null here.
                if (target == id) close()
            }
            else -> services.handler.onMessage(this, msg)
        }
    }
}
