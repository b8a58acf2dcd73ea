/*
 * SessionManager keeps an insertion-ordered map of sessions and a list of client attachments, each
 * pairing one connection with one session id and a mutable topic set. A client joins a session
 * through attach, which sends the current state, config and topic snapshots and then replays the
 * chat log from the client's last seq. The attachment is registered only after that replay, so
 * live fan-out never interleaves with it. As the SessionObserver, it forwards state, topic,
 * config, tab and event callbacks to the attached clients of the matching sid, with position
 * pushes throttled per attachment. The resume set is written by save and read back by restore.
 */
package alneto.chatcraft.agent

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.SecureRandom
import alneto.chatcraft.remote.Msg
import alneto.chatcraft.remote.Pin

/**
 * Owns the set of client sessions and the attach/detach + replay rules.
 * Persists the resumable subset on every session state or config change.
 */
class SessionManager(
    private val loop: Loop,
    private val factory: BackendFactory,
    private val log: ChatLog,
    /** Resume-set file. Null disables persistence. */
    private val store: File? = null,
    /** Post an OS notification (title, text, kind) — used when an alert has no attached client. */
    private val notifier: (title: String, text: String, kind: String) -> Unit = { _, _, _ -> },
    /** Key sealing the stored resume set at rest; null leaves it plain. */
    private val sealKey: ByteArray? = null,
    private val clock: () -> Long = System::currentTimeMillis,
) : SessionObserver {

    // Insertion order makes summary and the saved resume set list sessions in creation order.
    private val sessions = LinkedHashMap<String, Session>()   // insertion-ordered
    // One connection may appear several times, once per sid; attach removes any earlier entry for
    // the same pair.
    private val attachments = ArrayList<Attachment>()
    private val rng = SecureRandom()

    companion object {
        const val MAX_SESSIONS = 5
        const val POSITION_INTERVAL_MS = 1000L

        /** States in which a session counts as "online". */
        private val ONLINE_STATES = setOf("CONNECTING", "JOINED", "RECONNECT_WAIT")
    }

    /** Called when the online-session set changes between empty and non-empty. */
    var onActivity: (anyOnline: Boolean) -> Unit = { }

    // Last value passed to onActivity; starting false means the first online session reports true.
    private var active = false

    /** One client's attachment: which session and which topics (vitals/position by default). */
    private class Attachment(val conn: AgentConnection, val sid: String) {
        /**
         * Defaults for a fresh attachment; subscribe adds and removes entries.
         */
        val topics = mutableSetOf("vitals", "position")

        /** Last position push actually sent to this client (throttle clock). */
        var lastPositionSent: Long? = null
    }

    fun session(sid: String): Session? = sessions[sid]

    /** A session whose identity matches [server]/[account], if one exists. */
    fun find(server: JsonObject, account: JsonObject): Session? = sessions.values.firstOrNull { s ->
        val c = s.config
        // A session whose config lacks a server object never matches.
        val sv = c.getAsJsonObject("server") ?: return@firstOrNull false
        // A missing account compares as empty, a missing port as 25565 and a missing type as
        // offline; str lowercases, so host "Play.Host" matches "play.host", and two missing uuids
        // (null == null) also match.
        val ac = c.getAsJsonObject("account") ?: JsonObject()
        sv["host"].str() == server["host"].str() &&
            (sv["port"]?.asInt ?: 25565) == (server["port"]?.asInt ?: 25565) &&
            (ac["type"].str() ?: "offline") == (account["type"].str() ?: "offline") &&
            ac["uuid"].str() == account["uuid"].str() &&
            ac["name"].str() == account["name"].str()
    }

    fun create(config: JsonObject): Session? {
        // Returns null once MAX_SESSIONS exist, so callers must handle refusal.
        if (sessions.size >= MAX_SESSIONS) return null
        val sid = Pin.hex(ByteArray(6).also { rng.nextBytes(it) })     // 12 hex chars
        // The nested config is created inside the caller's object if absent, and rev is forced to
        // 1, overwriting any supplied value.
        val cfg = config.getAsJsonObject("config") ?: JsonObject().also { config.add("config", it) }
        cfg.addProperty("rev", 1)
        val s = Session(sid, config, factory, log, loop, this, clock)
        sessions[sid] = s
        return s
    }

    // Missing host becomes "" and missing port 25565; the account is deep-copied so editing the
    // result cannot alter the session config.
    fun summary(): JsonArray = JsonArray().also { arr ->
        for (s in sessions.values) arr.add(JsonObject().apply {
            addProperty("sid", s.sid)
            addProperty("state", s.state)
            addProperty("rev", s.rev)
            val sv = s.config.getAsJsonObject("server")
            addProperty("server", sv?.get("host")?.asString ?: "")
            addProperty("port", sv?.get("port")?.asInt ?: 25565)
            add("account", s.config.getAsJsonObject("account")?.deepCopy() ?: JsonObject())
            addProperty("lastSeq", log.lastSeq(s.sid))
        })
    }

    fun attach(conn: AgentConnection, sid: String, lastSeq: Long) {
        val s = sessions[sid]
        if (s == null) {
            conn.sendErr(null, "no_session", "unknown session")
            return
        }
        // Re-attaching the same connection to the same sid replaces the old entry rather than
        // adding a duplicate.
        attachments.removeAll { it.conn == conn && it.sid == sid }
        val att = Attachment(conn, sid)
        // Order sent: state, config, topic snapshots, an optional truncated notice, then replay.
        conn.send(sessionStateMsg(s))
        conn.send(configMsg(s))
        // Only the default topics are pushed here, and a topic whose data is null is skipped.
        for (topic in att.topics) s.topic(topic)?.let { d ->
            conn.send(topicMsg(sid, topic, s.topicRev(topic), d))
        }
        // With lastSeq 40 and prunedUpTo 100, events 41–100 are gone, so the client is told its
        // history has a gap before whatever remains is replayed.
        if (lastSeq < log.prunedUpTo(sid)) {
            conn.send(Msg.of("truncated") { addProperty("sid", sid) })
        }
        // Pages of 500 move the cursor to each batch's last seq; 1200 pending events take batches
        // of 500, 500 and 200, then an empty batch ends the loop.
        var cursor = lastSeq
        while (true) {
            val batch = log.since(sid, cursor, limit = 500)
            if (batch.isEmpty()) break
            // Kinds other than chat and alert produce no message but still advance the cursor.
            for (e in batch) eventMsg(e)?.let(conn::send)
            cursor = batch.last().seq
        }
        // Added only now, so onEvent fan-out reaches this client after its replay.
        attachments.add(att)
    }

    fun detach(conn: AgentConnection) {
        // The sids are gathered before removal so each affected session can be rechecked
        // afterwards.
        val sids = attachments.filter { it.conn == conn }.map { it.sid }.toSet()
        attachments.removeAll { it.conn == conn }
        // no attachments left → controls released
        for (sid in sids) {
            // Controls are released only when no other connection remains on that sid; the map
            // flag is recomputed in every case.
            if (attachments.none { it.sid == sid }) sessions[sid]?.releaseControls()
            updateMapWanted(sid)
        }
    }

    /** Any client attached for [sid] with the map topic subscribed? */
    private fun updateMapWanted(sid: String) {
        val s = sessions[sid] ?: return
        // True while at least one attachment of this sid has subscribed to map.
        s.setMapWanted(attachments.any { it.sid == sid && "map" in it.topics })
    }

    fun subscribe(conn: AgentConnection, sid: String, topics: List<String>, on: Boolean) {
        // Ignored when the connection is not attached to this sid or the session no longer exists.
        val att = attachments.firstOrNull { it.conn == conn && it.sid == sid } ?: return
        val s = sessions[sid] ?: return
        for (topic in topics) {
            if (on) {
                att.topics.add(topic)
                if (topic == "map") updateMapWanted(sid)
                // immediate full push so the app has current state
                s.topic(topic)?.let { conn.send(topicMsg(sid, topic, s.topicRev(topic), it)) }
            } else {
                att.topics.remove(topic)
            }
        }
        // Covers unsubscribing from map, which the loop's else branch does not handle.
        if ("map" in topics) updateMapWanted(sid)
    }

    /** Rebuild sessions from the persisted set; resume the ones marked running. */
    fun restore() {
        // Without a store or an existing file, restore does nothing.
        val f = store ?: return
        if (!f.exists()) return
        val text = f.readText()
        val raw = if (SealedBox.isSealed(text)) {
            // A sealed store with no key, or one that fails to open, leaves the session map empty.
            val key = sealKey ?: return        // sealed but no key: nothing restored
            SealedBox.open(key, text)?.toString(Charsets.UTF_8) ?: return   // can't open → start empty
        } else text                            // plaintext store
        val arr = JsonParser.parseString(raw).asJsonArray
        for (el in arr) {
            val o = el.asJsonObject
            // The stored sid and config are used as they are; unlike create, rev is not reset.
            val sid: String = o["sid"].asString
            val cfg: JsonObject = o.getAsJsonObject("config")
            val s = Session(sid, cfg, factory, log, loop, this, clock)
            sessions[sid] = s
            // trial clock survives the restart (no key → unlimited)
            o["trialLeftSec"]?.let { if (it.isJsonPrimitive) s.limitJoinedTime(it.asLong) }
            // The trial limit is applied first, so the session resumes with it already set.
            s.restore(o["wantRunning"].asBoolean)
        }
    }

    private fun save() {
        val f = store ?: return
        // Any failure while building or writing the file is discarded silently, so observer
        // callbacks never throw from here.
        runCatching {
            val arr = JsonArray().apply {
                for (s in sessions.values) add(JsonObject().apply {
                    addProperty("sid", s.sid)
                    // Added by reference and serialized by Gson at this moment.
                    add("config", s.config)
                    addProperty("wantRunning", s.wantRunning)
                    // so a trial's remaining time survives a restart mid-session
                    s.trialLeftSec?.let { addProperty("trialLeftSec", it) }
                })
            }
            val plain = Gson().toJson(arr).toByteArray(Charsets.UTF_8)
            // With a key the JSON is sealed, otherwise written as plain UTF-8; restore tells the
            // two apart with SealedBox.isSealed.
            val bytes = sealKey?.let { SealedBox.seal(it, plain).toByteArray(Charsets.UTF_8) } ?: plain
            AgentIdentity.writePrivate(f, bytes)
        }
    }

    // ── message builders ────────────────────────────────────────────────────────

    private fun sessionStateMsg(s: Session): Msg = Msg.of("session.state") {
        addProperty("sid", s.sid)
        addProperty("state", s.state)
        s.reason?.let { addProperty("reason", it) }
        addProperty("since", s.since)
        // omitted when there is no trial limit
        s.trialLeftSec?.let { addProperty("trialLeftSec", it) }
    }

    private fun configMsg(s: Session): Msg = Msg.of("session.config") {
        addProperty("sid", s.sid)
        addProperty("rev", s.rev)
        add("config", s.config)
    }

    private fun topicMsg(sid: String, topic: String, rev: Long, data: JsonObject): Msg =
        Msg.of("state") {
            // Every topic message is a full snapshot; no deltas are built here.
            addProperty("sid", sid); addProperty("topic", topic); addProperty("rev", rev)
            addProperty("full", true); add("data", data)
        }

    private fun eventMsg(e: LogEvent): Msg? = when (e.kind) {
        "chat" -> Msg.of("chat") {
            // The chat body is forwarded unparsed, as a string property named json.
            addProperty("seq", e.seq); addProperty("sid", e.sid); addProperty("ts", e.ts); addProperty("json", e.body)
        }
        "alert" -> {
            // An alert body must be a JSON object with string kind and text.
            val b = JsonParser.parseString(e.body).asJsonObject
            Msg.of("alert") {
                addProperty("seq", e.seq); addProperty("sid", e.sid)
                addProperty("kind", b["kind"].asString); addProperty("text", b["text"].asString)
            }
        }
        else -> null          // other kinds aren't fanned out
    }

    // ── SessionObserver ─────────────────────────────────────────────────────────

    override fun onEvent(event: LogEvent) {
        // One message instance is built and sent to every attachment of the event's sid.
        val m = eventMsg(event) ?: return
        attachments.filter { it.sid == event.sid }.forEach { it.conn.send(m) }
    }

    override fun onSessionState(sid: String, state: String, reason: String?, since: Long) {
        // Persisted before clients are told, on every state change.
        save()
        // Edge-triggered: report only a change in whether any session is online.
        val anyOnline = sessions.values.any { it.state in ONLINE_STATES }
        // When the first session enters CONNECTING this fires true, a second joining fires
        // nothing, and it fires false once none remain in ONLINE_STATES.
        if (anyOnline != active) { active = anyOnline; onActivity(anyOnline) }
        // every attached client of this session gets the new session.state
        val s = sessions[sid] ?: return
        val m = sessionStateMsg(s)
        attachments.filter { it.sid == sid }.forEach { it.conn.send(m) }
    }

    override fun onTopic(sid: String, topic: String, rev: Long, data: JsonObject) {
        // The session topic is never forwarded as a state message.
        if (topic == "session") return
        val now = clock()
        for (a in attachments) {
            if (a.sid != sid || topic !in a.topics) continue
            if (topic == "position") {
                val last = a.lastPositionSent
                // Throttled per attachment: updates at 0, 400 and 1100 ms send only 0 and 1100;
                // skipped updates are not queued.
                if (last != null && now - last < POSITION_INTERVAL_MS) continue
                a.lastPositionSent = now
            }
            a.conn.send(topicMsg(sid, topic, rev, data))
        }
    }

    override fun onConfig(sid: String, rev: Int, config: JsonObject) {
        save()
        val s = sessions[sid] ?: return
        // Built from the session's current rev and config, not from the callback arguments.
        val m = configMsg(s)
        attachments.filter { it.sid == sid }.forEach { it.conn.send(m) }
    }

    override fun onTabResult(sid: String, matches: List<String>, start: Int?, length: Int?) {
        val m = Msg.of("tab.result") {
            addProperty("sid", sid)
            add("matches", JsonArray().apply { matches.forEach { add(it) } })
            start?.let { addProperty("start", it) }
            length?.let { addProperty("length", it) }
        }
        // Tab results reach every attachment of the sid, not only the one that asked.
        attachments.filter { it.sid == sid }.forEach { it.conn.send(m) }
    }

    override fun onAlert(sid: String, kind: String, text: String) {
        if (attachments.any { it.sid == sid }) return   // a client is attached: no OS notification
        // The notification title is fixed; the text is prefixed with the server host, or ChatCraft
        // when none is configured.
        val serverName = sessions[sid]?.config?.getAsJsonObject("server")?.get("host")?.asString ?: "ChatCraft"
        notifier("ChatCraft", "$serverName: $text", kind)
    }

    // Lowercasing makes every find comparison case-insensitive; non-primitives become null.
    private fun JsonElement?.str(): String? =
        if (this != null && isJsonPrimitive) asString.lowercase() else null
}
