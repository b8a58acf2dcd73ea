package alneto.chatcraft.agent

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import alneto.chatcraft.remote.Msg

/**
 * Turns the messages of authenticated [AgentConnection]s into [SessionManager] calls.
 * Every mutation runs on the [Loop] thread, where the manager's sessions live.
 */
class SessionHandler(
    private val loop: Loop,
    private val manager: SessionManager,
    /**
     * The agent's Microsoft accounts, when it signs in. Without them, `ms.*` requests
     * are refused and Microsoft sessions cannot start.
     */
    private val accounts: MicrosoftAccounts? = null
) : AuthedHandler {

    /**
     * An in-flight Microsoft sign-in, by the connection that asked. It lives on the
     * [Loop] thread and nowhere else. The message that started it keeps its [Msg.req],
     * so the `ms.code`/`ms.done` the flow produces answer *that* request, and
     * `ms.cancel` can abandon it.
     */
    private val logins = HashMap<AgentConnection, LoginHandle>()

    /**
     * Handling is posted rather than run here, so the sessions and the logins map are only ever
     * touched on the loop thread.
     */
    override fun onMessage(connection: AgentConnection, msg: Msg) = loop.post { handle(connection, msg) }

    override fun onClosed(connection: AgentConnection) = loop.post {
        manager.detach(connection)
        // An abandoned sign-in must not linger: its next step would finish against a
        // connection nobody is reading.
        logins.remove(connection)?.cancel()
    }

    /** Replies on success — to the request that began the exchange, when there was one. */
    private fun ack(c: AgentConnection, m: Msg, extra: JsonObject.() -> Unit = {}) =
        c.send(Msg.of("ack") { m.req?.let { addProperty("req", it) }; extra() })

    private fun err(c: AgentConnection, m: Msg, code: String, text: String) {
        c.sendErr(m.req, code, text)
    }

    private fun handle(c: AgentConnection, m: Msg) {
        try {
            when (m.t) {
                "session.start" -> start(c, m)
                "resume" -> manager.attach(
                    c,
                    m.sid ?: return err(c, m, "unexpected", "sid missing"),
                    m.json.get("lastSeq")?.asLong ?: 0
                )
                "session.resume" -> withSession(c, m) {
                    it.resume()
                    ack(c, m)
                }

                "session.stop" -> withSession(c, m) {
                    it.stop()
                    ack(c, m)
                }

                "send" -> withSession(c, m) {
                    val text = m.str("text")
                    if (text.isNullOrEmpty() || text.length > MAX_CHAT) {
                        err(c, m, "unexpected", "bad text")
                    } else if (it.sendChat(text)) {
                        ack(c, m)
                    } else {
                        err(c, m, "not_joined", "the session is not connected")
                    }
                }

                "tab" -> withSession(c, m) {
                    val text = m.str("text")
                    // Unlike send, tab accepts an empty text and refuses only a missing one or one
                    // longer than MAX_CHAT. For example, 256 characters pass and 257 fail.
                    if (text == null || text.length > MAX_CHAT) {
                        err(c, m, "unexpected", "bad text")
                    } else if (it.tabComplete(text)) {
                        ack(c, m)
                    } else {
                        err(c, m, "not_joined", "the session is not connected")
                    }
                }

                "move" -> withSession(c, m) {
                    if (it.move(
                            forward = m.bool("forward"), back = m.bool("back"),
                            left = m.bool("left"), right = m.bool("right"),
                            jump = m.bool("jump"), sneak = m.bool("sneak")
                        )
                    ) ack(c, m) else err(c, m, "not_joined", "the session is not connected")
                }

                "respawn" -> withSession(c, m) {
                    if (it.respawn()) ack(c, m) else err(c, m, "not_joined", "the session is not connected")
                }

                "inv.click" -> inventory(c, m) { s, w, slot ->
                    val left = m.json.get("left")?.asBoolean ?: true
                    // A missing "left" means a left click.
                    s.command { it.windowClick(w, slot, left) }
                }

                "inv.action" -> inventory(c, m) { s, _, slot ->
                    m.str("action")?.takeIf { it in ITEM_ACTIONS }?.let { s.command { c -> c.itemAction(slot, it) } } ?: false
                }

                "inv.recurrent" -> inventory(c, m) { s, _, slot ->
                    val action = m.str("action")?.takeIf { it in ITEM_ACTIONS }
                    val interval = m.json.get("delayMs")?.asLong ?: 0
                    // The interval must be between 50 ms and one hour (3,600,000 ms). A missing
                    // delayMs reads as 0 and is refused, so there is no default interval.
                    action != null && interval in 50L..3_600_000L &&
                        s.command { it.startRecurrentClick(slot, action, interval) }
                }

                "inv.recurrent.cancel" -> inventory(c, m) { s, _, slot ->
                    s.command { it.cancelRecurrentClick(slot) }
                }

                "inv.drop" -> inventory(c, m) { s, w, slot ->
                    val single = m.json.get("single")?.asBoolean ?: true
                    // A missing "single" drops one item rather than the stack.
                    s.command { it.windowDrop(w, slot, single) }
                }

                "inv.close" -> inventory(c, m) { s, w, _ -> s.command { it.closeWindow(w) } }

                "config.set" -> withSession(c, m) { s ->
                    val cfg = m.obj("config") ?: return@withSession err(c, m, "unexpected", "config missing")
                    // A missing baseRev reads as -1. On a stale write the client gets the error
                    // plus the current rev and config, so it can redo its change on top of them.
                    if (s.setConfig(m.int("baseRev") ?: -1, cfg)) ack(c, m)
                    else {
                        err(c, m, "stale", "changed on another device")
                        c.send(Msg.of("session.config") {
                            addProperty("sid", s.sid); addProperty("rev", s.rev); add("config", s.config)
                        })
                    }
                }

                "sub", "unsub" -> m.sid?.let { sid ->
                    val topics = m.json.getAsJsonArray("topics")?.map { it.asString } ?: emptyList()
                    // If the sid is missing, nothing happens and no reply is sent. If topics are
                    // missing, an empty list is passed.
                    manager.subscribe(c, sid, topics, on = m.t == "sub")
                }

                "ms.accounts" -> c.send(Msg.of("ms.accounts") {
                    m.req?.let { addProperty("req", it) }
                    // When this agent has no Microsoft accounts, the list is empty rather than an
                    // error.
                    add("accounts", JsonArray().also { arr ->
                        accounts?.list()?.forEach { (uuid, name) ->
                            arr.add(JsonObject().apply { addProperty("uuid", uuid); addProperty("name", name) })
                        }
                    })
                })

                "ms.login" -> startMicrosoftLogin(c, m)
                "ms.cancel" -> logins.remove(c)?.cancel()
                "ms.remove" -> {
                    val uuid = m.str("uuid")
                    if (uuid != null && accounts?.remove(uuid) == true) ack(c, m)
                    else err(c, m, "no_account", "unknown account")
                }

                else -> err(c, m, "unexpected", "unsupported: ${m.t}")
            }
        } catch (e: Exception) { // A malformed field fails only this message.
            // A field of the wrong JSON type makes Gson's accessors throw, which lands here. The
            // reply keeps the message's req, and the loop carries on with the next message.
            err(c, m, "unexpected", "bad message")
        }
    }

    /**
     * Runs the device-code flow for [c] and reports on the same request. At most one per
     * connection: asking again abandons the first.
     */
    private fun startMicrosoftLogin(c: AgentConnection, m: Msg) {
        val msGrants = accounts ?: return err(c, m, "ms_unavailable", "this agent has no Microsoft login")
        // Capture the request now: every step of the flow answers this request rather
        // than the connection's next one.
        val req = m.req
        // At most one sign-in per connection: the earlier one is cancelled before the new handle
        // replaces it.
        logins.remove(c)?.cancel()
        // The callbacks drop their entry through loop.post because the logins map is only touched
        // on the loop thread. A finished or failed flow therefore no longer counts as in flight,
        // so ms.cancel or a closing connection finds nothing to cancel. Only this flow's own
        // handle is dropped, never a later sign-in's.
        lateinit var handle: LoginHandle
        logins[c] = msGrants.startLogin(
            { code ->
                reply(c, req, "ms.code") {
                    addProperty("userCode", code.userCode)
                    addProperty("uri", code.verificationUri)
                    addProperty("expiresIn", code.expiresInSec)
                }
            },
            { uuid, name ->
                loop.post { logins.remove(c, handle) }
                reply(c, req, "ms.done") { addProperty("uuid", uuid); addProperty("name", name) }
            },
            { e ->
                loop.post { logins.remove(c, handle) }
                reply(c, req, "ms.failed") { addProperty("reason", e.failure.name); addProperty("msg", e.message.orEmpty()) }
            }
        ).also { handle = it }
    }

    /** Posts a one-shot reply that is not to the message currently being handled. */
    private fun reply(c: AgentConnection, req: String?, type: String, fill: JsonObject.() -> Unit) = loop.post {
        // The connection may have closed between posting and running this, so a closed one gets no
        // reply.
        if (!c.isClosed) c.send(Msg.of(type) { req?.let { addProperty("req", it) }; fill() })
    }

    private fun start(c: AgentConnection, m: Msg) {
        // A start naming a known session only starts that session again.
        m.sid?.let { manager.session(it) }?.let { existing ->
            existing.start()
            // A known sid restarts that session and ignores any server or account sent with it.
            return ack(c, m) { addProperty("sid", existing.sid) }
        }
        val server = m.obj("server")
        val host = server?.get("host")?.asString
        val port = server?.get("port")?.asInt ?: 25565
        // The port defaults to 25565. A blank host, a host over 255 characters, or a port outside
        // 1..65535 is refused.
        if (server == null || host.isNullOrBlank() || host.length > 255 || port !in 1..65535) {
            return err(c, m, "unexpected", "bad server")
        }
        // The trial cap rides the session config.
        val requested = m.obj("account") ?: JsonObject()
        // Only a primitive counts. A missing, null or object value gives null, which means no cap
        // is requested.
        val trialSec = m.obj("config")?.get("maxJoinedSec")?.takeIf { it.isJsonPrimitive }?.asLong
        manager.find(server, requested)?.let { existing ->
            // The same target is already running: reuse it, under the requested cap.
            existing.limitJoinedTime(trialSec); existing.start()
            // The existing session is matched by server and account and is reused instead of
            // creating a second one.
            return ack(c, m) { addProperty("sid", existing.sid) }
        }
        val cfg = JsonObject().apply {
            add("server", server)
            add("account", m.obj("account") ?: JsonObject())
            add("config", m.obj("config") ?: JsonObject())
        }
        // A Microsoft account must already be signed in on this agent.
        val account = cfg.getAsJsonObject("account")
        if (account.get("type")?.asString == "microsoft") {
            // Without a uuid, or without Microsoft accounts on this agent, the session is refused.
            val ok = account.get("uuid")?.asString?.let { accounts?.has(it) } == true
            if (!ok) return err(c, m, "no_account", "sign in to this Microsoft account on the computer first")
        }
        // A null from create means the session limit is reached, and nothing has been started.
        val s = manager.create(cfg) ?: return err(c, m, "session_limit", "too many sessions")
        // Before the join starts.
        trialSec?.let { s.limitJoinedTime(it) }
        s.start()
        ack(c, m) { addProperty("sid", s.sid) }
    }

    companion object {
        /** The item actions a message may name. */
        private val ITEM_ACTIONS = setOf("LEFT_CLICK", "RIGHT_CLICK", "DROP", "DROP_STACK")

        /** The longest chat or tab-completion text accepted. */
        const val MAX_CHAT = 256
    }

    /** Resolves the session, runs [block], and reports a dead end with one ERR. */
    private fun withSession(c: AgentConnection, m: Msg, block: (Session) -> Unit) {
        // A missing or unknown sid gets exactly one no_session error, and block never runs.
        val s = m.sid?.let { manager.session(it) } ?: return err(c, m, "no_session", "unknown session")
        block(s)
    }

    /** Resolves the session and validates the slot before touching the wire. */
    private fun inventory(c: AgentConnection, m: Msg, op: (Session, Int, Int) -> Boolean) = withSession(c, m) {
        val w = m.int("windowId") ?: 0
        val slot = m.int("slot") ?: 0
        when {
            // Both values must lie in 0..255, and a missing one reads as 0. A value out of range
            // is refused before the session is reached.
            w !in 0..255 || slot !in 0..255 -> err(c, m, "unexpected", "bad slot")
            op(it, w, slot) -> ack(c, m)
            else -> err(c, m, "not_joined", "the session is not connected")
        }
    }

    /**
     * A missing or non-primitive value reads as false.
     */
    private fun Msg.bool(key: String): Boolean = json.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean == true
}
