/*
 * Drives the agent's session handling end to end. Each test pairs one or more phones with a fresh
 * rig, starts a bot session on the rig's Minecraft server, and pokes it through phone messages and
 * server console commands. It then asserts the replies, topic pushes, alerts and relay deliveries
 * that come back. The helpers read from each phone's inbox and use up what they read: call skips
 * everything until the answer to its own req, until collects all messages up to a refused marker
 * chat, and during drains a fixed time window.
 */
package alneto.chatcraft.agent

import alneto.chatcraft.remote.Msg
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.Socket
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail

/** The session jobs (join, chat, resume, reconnect, vitals, inventory, config, trial, pushes) against the stand-ins. */
class SessionJobsTest {
    /**
     * Each test instance owns this rig, and close shuts it down after each test.
     */
    private val rig = AgentRig()

    @AfterTest fun close() = rig.close()

    private fun strings(vararg s: String) = JsonArray().apply { s.forEach(::add) }

    /**
     * Returns a JsonObject filler, so the same keyword list can be a joinedSession config argument
     * or, through apply, the body of a config object.
     */
    private fun keywords(vararg k: String): JsonObject.() -> Unit = { add("keywords", strings(*k)) }

    /** The data of a topic push for [topic]; null for any other message. */
    private fun Msg.data(topic: String) = takeIf { it.t == "state" && it.str("topic") == topic }?.json?.get("data")?.asJsonObject

    /** Sends a chat with an empty text as a marker; returns what arrived before its refusal. */
    private fun TestPhone.until(sid: String): List<Msg> {
        // The nanoTime suffix keeps this marker's req apart from earlier markers and calls on this
        // phone, so an old refusal is never taken for this one.
        val req = "mark${System.nanoTime()}"
        // An empty text is refused (the validation test expects unexpected/bad text), so the
        // marker always draws an err that ends the loop below; messages the agent sent before
        // handling it arrive first.
        send("send") { addProperty("sid", sid); addProperty("req", req); addProperty("text", "") }
        val out = ArrayList<Msg>()
        while (true) {
            // Ten seconds without any message fails the test; fail returns Nothing, which lets the
            // elvis give a Msg.
            val m = inbox.poll(10, TimeUnit.SECONDS) ?: fail("no marker")
            // The marker's own refusal is left out of the result.
            if (m.req == req) return out
            out += m
        }
    }

    /** Sends [type] with a fresh req; "ack", or the refusal's "code/msg". */
    private fun TestPhone.call(type: String, fill: JsonObject.() -> Unit): String {
        // Messages that don't answer this req are read and dropped, so a push that arrives during
        // the call is lost to later expect calls.
        val req = "r${System.nanoTime()}"
        send(type) { addProperty("req", req); fill() }
        while (true) {
            val m = inbox.poll(10, TimeUnit.SECONDS) ?: fail("no answer to $type")
            if (m.req == req && m.t == "ack") return "ack"
            // A refusal becomes its code and message joined by a slash, for example unexpected/bad
            // slot.
            if (m.req == req && m.t == "err") return "${m.str("code")}/${m.str("msg")}"
        }
    }

    /** What arrives within the next [ms]. */
    private fun TestPhone.during(ms: Long): List<Msg> {
        val end = System.currentTimeMillis() + ms
        // The first null from poll ends the sequence, and each poll waits only for the time left
        // until end.
        return generateSequence { inbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) }.toList()
    }

    /**
     * Looks in the raw json text of a chat message, not its rendered form; a chat without json
     * throws.
     */
    private fun Msg.chatHas(word: String) = t == "chat" && str("json")!!.contains(word)

    /**
     * Opens the sealed payload with the push key from this phone's pairing reply and parses it as
     * JSON; gives null when SealedBox.open does, and needs paired to be set.
     */
    private fun TestPhone.pushPayload(item: JsonObject): JsonObject? =
        SealedBox.open(Base64.getDecoder().decode(paired!!.str("pushKey")), item["payload"].asString)
            ?.let { JsonParser.parseString(String(it)).asJsonObject }

    @Test fun `a session joins, sends chat and raises a keyword alert`() {
        val phone = rig.pairedPhone()
        // The keyword is capitalised while the server line below says diamonds, so the test
        // expects keyword matching to ignore case.
        val sid = rig.joinedSession(phone, config = keywords("Diamond"))
        assertTrue("Bot" in rig.mc.online())
        phone.send("send") { addProperty("sid", sid); addProperty("req", "s"); addProperty("text", "hello there") }
        phone.expect("ack") { it.req == "s" }
        phone.expect("chat") { it.chatHas("hello there") }
        rig.mc.command("say found diamonds")
        // The alert text is the chat line as rendered, with the server prefix.
        assertEquals("[Server] found diamonds", phone.expect("alert") { it.str("kind") == "keyword" }.str("text"))
    }

    @Test fun `resume sends the snapshot, replays after lastSeq, and reports pruned history`() {
        val phone = rig.pairedPhone()
        // Moving the log clock back by the retention time plus a minute stamps the next entries,
        // alpha among them, as already expired; bravo below is logged at the real time.
        rig.logClockShift = -ChatLog.RETENTION_MS - 60_000
        val sid = rig.joinedSession(phone)
        rig.mc.command("say alpha")
        val alpha = phone.expect("chat") { it.chatHas("alpha") }.str("seq")!!.toLong()
        rig.logClockShift = 0
        rig.mc.command("say bravo")
        phone.expect("chat") { it.chatHas("bravo") }

        val second = rig.pairedPhone()
        // A second phone resumes with lastSeq set to alpha's seq, so only what came after alpha
        // should be replayed.
        second.send("resume") { addProperty("sid", sid); addProperty("lastSeq", alpha) }
        val got = second.until(sid)
        // The snapshot leads with session state and then session config, before vitals and the
        // replay.
        assertEquals(listOf("session.state", "session.config"), got.take(2).map { it.t })
        assertEquals("JOINED", got[0].str("state"))
        assertTrue(got.any { it.t == "state" && it.str("topic") == "vitals" })
        assertEquals(listOf(true), got.filter { it.t == "chat" }.map { it.chatHas("bravo") })
        // Nothing has been pruned yet, so no truncated notice is expected.
        assertFalse(got.any { it.t == "truncated" })

        // Pruning now drops alpha, whose stamp is past retention, so a resume from seq 0 asks for
        // history that is gone.
        rig.chatLog.prune()
        val third = rig.pairedPhone()
        third.send("resume") { addProperty("sid", sid); addProperty("lastSeq", 0) }
        val after = third.until(sid)
        // The gap before bravo is reported as truncated, and only bravo is replayed.
        assertTrue(after.any { it.t == "truncated" })
        assertEquals(listOf(true), after.filter { it.t == "chat" }.map { it.chatHas("bravo") })
    }

    @Test fun `a kick reconnects, a duplicate login pauses, and stop stops`() {
        val phone = rig.pairedPhone()
        // A reconnect delay of zero lets the retry start at once after the kick.
        val sid = rig.joinedSession(phone) { addProperty("reconnectDelaySec", 0) }
        rig.mc.command("kick Bot go away")
        // The reported reason is the kick text with the attempt count, here the first try.
        assertEquals("go away (try 1)", phone.awaitState("RECONNECT_WAIT").str("reason"))
        phone.awaitState("JOINED")
        // A second raw connection logs in under the bot's name with the same LOGIN line shape the
        // client sends (name, then view distance 4). The test expects the session to pause rather
        // than reconnect, and the socket stays open for the rest of the block.
        Socket("127.0.0.1", rig.mc.port).use { other ->
            other.getOutputStream().write("LOGIN Bot 4\n".toByteArray())
            phone.awaitState("PAUSED_ELSEWHERE")
            phone.expect("alert") { it.str("kind") == "dupLogin" }
            // session.resume leaves the paused state and rejoins.
            phone.send("session.resume") { addProperty("sid", sid) }
            phone.awaitState("JOINED")
            phone.send("session.stop") { addProperty("sid", sid) }
            phone.awaitState("STOPPED")
            AgentRig.await("the bot leaving") { "Bot" !in rig.mc.online() }
        }
    }

    @Test fun `a health dip alerts once, and low health leaves the server`() {
        val phone = rig.pairedPhone()
        // Health under 10 raises an alert, and the last step below expects health of exactly 3 to
        // trigger the disconnect.
        val sid = rig.joinedSession(phone) { addProperty("healthAlert", 10); addProperty("disconnectBelowHp", 3) }
        fun vitals(m: Msg) = m.data("vitals")
        // Hurts the bot by n, waits for the vitals push that shows the expected health, then
        // returns the alert kinds collected up to a marker.
        fun hurt(n: Int, health: Float): List<String?> {
            rig.mc.command("hurt Bot $n")
            phone.expect("state") { vitals(it)?.get("health")?.asFloat == health }
            return phone.until(sid).filter { it.t == "alert" }.map { it.str("kind") }
        }
        // 20 minus 11 gives 9, under the limit: one health alert.
        assertEquals(listOf("health"), hurt(11, 9f))
        // Going down to 8 raises no second alert while health stays under the limit.
        assertEquals(emptyList(), hurt(1, 8f))
        rig.mc.command("kill Bot")
        phone.expect("state") { vitals(it)?.get("alive")?.asBoolean == false }
        phone.send("respawn") { addProperty("sid", sid) }
        // Respawning brings health back to 20, and the next dip alerts again.
        phone.expect("state") { vitals(it)?.let { v -> v["alive"].asBoolean && v["health"].asFloat == 20f } == true }
        // 20 minus 12 gives 8, so the alert fires again.
        assertEquals(listOf("health"), hurt(12, 8f))
        // 8 minus 5 leaves 3, which the test expects to trigger the low-health disconnect and a
        // STOPPED state.
        rig.mc.command("hurt Bot 5")
        phone.expect("alert") { it.str("kind") == "disconnect" }
        assertEquals("low health", phone.awaitState("STOPPED").str("reason"))
        AgentRig.await("the bot leaving") { "Bot" !in rig.mc.online() }
    }

    @Test fun `a drop changes the inventory topic, and a slot out of range is refused`() {
        val phone = rig.pairedPhone()
        val sid = rig.joinedSession(phone)
        // Reads the amount of the stack in player slot 37 from an inventory push; null when no
        // entry has that slot.
        fun bread(m: Msg) = m.json["data"].asJsonObject["player"].asJsonArray.map { it.asJsonObject }
            .firstOrNull { it["slot"].asInt == 37 }?.get("amount")?.asInt
        phone.send("sub") { addProperty("sid", sid); add("topics", strings("inventory")) }
        // Subscribing sends the current inventory at once, with 16 in slot 37.
        assertEquals(16, bread(phone.expect("state") { it.str("topic") == "inventory" }))
        assertEquals("ack", phone.call("inv.drop") { addProperty("sid", sid); addProperty("slot", 37) })
        phone.expect("state") { it.str("topic") == "inventory" && bread(it) == 15 }
        // Slot 256 is out of range and is refused with that code and message.
        assertEquals("unexpected/bad slot", phone.call("inv.drop") { addProperty("sid", sid); addProperty("slot", 256) })
    }

    @Test fun `tab completion gives the server's match`() {
        val phone = rig.pairedPhone()
        val sid = rig.joinedSession(phone)
        // The tab request is acked first; the matches come in a separate tab.result message tagged
        // with the session.
        assertEquals("ack", phone.call("tab") { addProperty("sid", sid); addProperty("text", "/he") })
        val result = phone.expect("tab.result")
        assertEquals(listOf("help"), result.json["matches"].asJsonArray.map { it.asString })
        assertEquals(sid, result.str("sid"))
    }

    @Test fun `sub sends players and map, unsub stops the map, and a move walks until its hold runs out`() {
        val phone = rig.pairedPhone()
        val sid = rig.joinedSession(phone)
        phone.send("sub") { addProperty("sid", sid); add("topics", strings("players", "map")) }
        val players = phone.expect("state") { it.str("topic") == "players" }.data("players")!!
        assertEquals(listOf("Bot"), players["players"].asJsonArray.map { it.asJsonObject["name"].asString })
        assertTrue(phone.expect("state") { it.str("topic") == "map" }.data("map")!!["tiles"].asJsonArray.size() > 0)
        phone.send("unsub") { addProperty("sid", sid); add("topics", strings("map")) }
        // Drains the pushes sent before the unsub took effect, so any map push seen below would
        // come after it.
        phone.until(sid)

        // forward is held only for Session.MOVE_HOLD_MS, so the window waits that long plus one
        // second.
        assertEquals("ack", phone.call("move") { addProperty("sid", sid); addProperty("forward", true) })
        val walked = phone.during(Session.MOVE_HOLD_MS + 1000)
        val positions = walked.mapNotNull { it.data("position") }.map { it["x"].asDouble to it["z"].asDouble }
        // At least two distinct x,z pairs show the bot moved; position pushes arrive without any
        // sub for them.
        assertTrue(positions.toSet().size >= 2, "$positions")
        assertFalse(walked.any { it.data("map") != null })
        // Another 1.5 s with no positions shows the walk stopped once the hold ran out.
        assertEquals(emptyList(), phone.during(1500).mapNotNull { it.data("position") })
    }

    @Test fun `config set raises the rev, and a stale base is refused with the current config`() {
        val phone = rig.pairedPhone()
        val sid = rig.joinedSession(phone)
        // The new config nests the keyword list under a config key inside the config field, the
        // same shape that session.config carries.
        fun set(base: Int, req: String) = phone.send("config.set") {
            addProperty("sid", sid); addProperty("req", req); addProperty("baseRev", base)
            add("config", JsonObject().apply { add("config", JsonObject().apply(keywords("x"))) })
        }
        set(1, "a")
        // Skips any session.config still at rev 1 from the join and expects the set to raise it to
        // 2 before the ack.
        assertEquals("2", phone.expect("session.config") { it.str("rev") != "1" }.str("rev"))
        phone.expect("ack") { it.req == "a" }
        set(1, "b")
        // Base rev 1 is now stale, so the set is refused and the current config follows: rev 2
        // with keyword x.
        assertEquals("stale", phone.expect("err") { it.req == "b" }.str("code"))
        val current = phone.expect("session.config")
        assertEquals("2", current.str("rev"))
        assertEquals("x", current.json["config"].asJsonObject["config"].asJsonObject["keywords"].asJsonArray[0].asString)
    }

    @Test fun `the trial limit ends the session with a trialEnded alert`() {
        val phone = rig.pairedPhone()
        // The limit is one second of joined time, so the trial ends shortly after the join.
        rig.joinedSession(phone) { addProperty("maxJoinedSec", 1) }
        phone.expect("alert") { it.str("kind") == "trialEnded" }
        assertEquals("trial_ended", phone.awaitState("STOPPED").str("reason"))
        AgentRig.await("the bot leaving") { "Bot" !in rig.mc.online() }
    }

    @Test fun `an alert with no phone attached reaches every phone as an encrypted push`() {
        val phones = listOf(rig.pairedPhone(), rig.pairedPhone())
        // The session is started with a plain call instead of the rig's join helper, and the test
        // expects the alert to go out as pushes to both phones.
        val start = phones[0].call("session.start") {
            add("server", JsonObject().apply { addProperty("host", "127.0.0.1"); addProperty("port", rig.mc.port); addProperty("version", "1.20.4") })
            add("account", JsonObject().apply { addProperty("name", "Bot") })
            add("config", JsonObject().apply(keywords("help")))
        }
        assertEquals("ack", start)
        AgentRig.await("the join") { "Bot" in rig.mc.online() }
        rig.mc.command("say help me")
        // One push for each paired phone is expected for the keyword line.
        AgentRig.await("two pushes") { rig.relay.delivered.size == 2 }
        for (p in phones) {
            // The payload string parses as JSON with a device field, which picks the item meant
            // for this phone.
            val item = rig.relay.delivered.single {
                JsonParser.parseString(it["payload"].asString).asJsonObject["device"].asString == p.paired!!.str("deviceId")
            }
            assertEquals("push", item["via"].asString)
            val payload = assertNotNull(p.pushPayload(item))
            assertEquals("keyword", payload["kind"].asString)
            // The push body puts the server host in front of the chat line.
            assertEquals("127.0.0.1: [Server] help me", payload["body"].asString)
        }
    }

    @Test fun `the relay sends the dead-man push after the agent drops`() {
        val phone = rig.pairedPhone()
        rig.client.armDeadman(1)
        phone.send("device.list") { addProperty("req", "l") }
        phone.expect("device.list")
        // After the client stops, the relay itself is expected to deliver one deadman push, whose
        // payload, opened with the phone's key, has kind agentOffline.
        rig.client.stop()
        AgentRig.await("the dead-man push") { rig.relay.delivered.isNotEmpty() }
        val item = rig.relay.delivered.single()
        assertEquals("deadman", item["via"].asString)
        assertEquals("agentOffline", phone.pushPayload(item)!!["kind"].asString)
    }

    @Test fun `session requests are validated`() {
        val phone = rig.pairedPhone()
        val sid = rig.joinedSession(phone)
        fun start(host: String, port: Int, account: JsonObject.() -> Unit = { addProperty("name", "Bot") }) = phone.call("session.start") {
            add("server", JsonObject().apply { addProperty("host", host); addProperty("port", port) })
            add("account", JsonObject().apply(account))
        }
        // A blank host and a port above 65535 are both refused as a bad server.
        assertEquals("unexpected/bad server", start(" ", 25565))
        assertEquals("unexpected/bad server", start("127.0.0.1", 65536))
        // A Microsoft account that has not been signed in on this computer is refused with
        // no_account.
        assertEquals("no_account/sign in to this Microsoft account on the computer first",
            start("127.0.0.1", rig.mc.port) { addProperty("type", "microsoft"); addProperty("uuid", "u1") })
        fun send(text: String, to: String = sid) = phone.call("send") { addProperty("sid", to); addProperty("text", text) }
        assertEquals("unexpected/bad text", send(""))
        // Text is limited to 256 characters: 257 is refused and 256 is accepted.
        assertEquals("unexpected/bad text", send("a".repeat(257)))
        assertEquals("ack", send("a".repeat(256)))
        // An unknown sid is refused with no_session.
        assertEquals("no_session/unknown session", send("hi", "nope"))
        fun tab(fill: JsonObject.() -> Unit) = phone.call("tab") { addProperty("sid", sid); fill() }
        // For tab an empty text is accepted, but a missing text field is refused.
        assertEquals(listOf("ack", "unexpected/bad text"), listOf(tab { addProperty("text", "") }, tab {}))
        fun recurrent(delay: Long) = phone.call("inv.recurrent") {
            addProperty("sid", sid); addProperty("slot", 0); addProperty("action", "RIGHT_CLICK"); addProperty("delayMs", delay)
        }
        // Only the code before the slash is compared; delays from 50 ms to one hour (3,600,000 ms)
        // inclusive are accepted, and 49 and 3,600,001 are not.
        assertEquals(listOf("not_joined", "ack", "ack", "not_joined"),
            listOf(49L, 50L, 3_600_000L, 3_600_001L).map { recurrent(it).substringBefore('/') })
    }
}
