/*
 * Runs one account's connection through string states and republishes what the backend reports as
 * numbered JSON topics. Commands such as start, stop, move and setConfig act on a MinecraftBackend
 * built by the factory. Its events come back through a listener that re-posts them onto the loop
 * and drops any event tagged with an old generation. The generation counter is the shared guard:
 * connect, stop, disconnect handling and the low-health cutoff all bump it, which voids pending
 * callbacks, trial timers and reconnect timers. Every state change goes through setState, which
 * settles the trial budget, republishes the session topic, logs the change and notifies the
 * observer.
 */
package alneto.chatcraft.agent

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import alneto.chatcraft.remote.MapSnapshot

/**
 * One account connection and everything about it: the state machine,
 * the per-session topics, reconnect, the trial countdown, and translation
 * between backend events and the chat log. Every method runs on the
 * agent [Loop] thread.
 */
class Session(
    val sid: String,
    config: JsonObject,
    private val factory: BackendFactory,
    private val log: ChatLog,
    private val loop: Loop,
    private val observer: SessionObserver,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Whole session config; the settings and their rev live in its inner "config" object, and
    // setConfig swaps in a merged copy.
    var config: JsonObject = config
        private set

    // Written only by setState, so the trial clock, session topic, log and observer stay in step
    // with it.
    var state: String = "STOPPED"
        private set
    var reason: String? = null
        private set
    // Clock time of the most recent setState call.
    var since: Long = clock()
        private set

    // Set by start and cleared by stop and the low-health cutoff; a kick or network drop leads to
    // a reconnect only while this is true.
    var wantRunning: Boolean = false
        private set

    // Remaining trial budget in ms, frozen while not JOINED; null means no limit. joinedSince
    // holds the clock time JOINED was entered, or null outside JOINED.
    private var trialLeftMs: Long? = null
    private var joinedSince: Long? = null

    private var backend: MinecraftBackend? = null
    // Captured by listeners and delayed tasks, which do nothing once it has moved on.
    private var generation = 0
    // Reconnect tries in the current failure streak; reset by start, resume and a successful join.
    private var attempts = 0
    // Latch so a dip below the health threshold raises one alert, not one per vitals update.
    private var lowHealthAlerted = false

    // Latest payload per topic name. revs counts updates per topic and is never cleared, so
    // revisions keep rising after a disconnect removes a topic.
    private val topics = HashMap<String, JsonObject>()
    private val revs = HashMap<String, Long>()

    // Movement watchdog: if the app dies mid-walk the bot must not run forever.
    private var moveToken = 0
    // Remembered so that connect can configure each new backend.
    private var mapWanted = false

    val trialLeftSec: Long?
        get() {
            // Example: 60000 ms left and joined 15500 ms ago gives 44500 ms, so 44. Outside JOINED
            // the stored budget is returned unchanged.
            val left = trialLeftMs ?: return null
            val running = joinedSince?.let { clock() - it } ?: 0
            return maxOf(0L, left - running) / 1000
        }

    // 0 when the inner config has no rev.
    val rev: Int get() = cfg("rev")?.asInt ?: 0

    // ---- config accessors ----

    private fun cfg(name: String): JsonElement? =
        config.getAsJsonObject("config")?.get(name)

    // A missing or non-primitive value, JSON null included, counts as enabled.
    private fun reconnectEnabled() =
        config.getAsJsonObject("config")?.get("reconnect")
            ?.let { if (it.isJsonPrimitive) it.asBoolean else null } ?: true

    // Defaults to 10 tries.
    private fun maxAttempts() =
        config.getAsJsonObject("config")?.get("maxReconnects")?.asInt ?: 10

    // Seconds to ms; the default of 10 gives 10000.
    private fun delayMs() = (cfg("reconnectDelaySec")?.asLong ?: 10) * 1000

    // Boolean values are ignored and give 0, and 0 turns the health alert off.
    private fun healthThreshold() =
        config.getAsJsonObject("config")?.get("healthAlert")
            ?.let { it.takeIf { e -> e.isJsonPrimitive && !e.asJsonPrimitive.isBoolean }?.asFloat } ?: 0f

    private fun disconnectBelow() = cfg("disconnectBelowHp")?.asFloat ?: 0f

    // Lowercased so that chat() can match them case-insensitively against the lowered plain text.
    private fun keywords(): List<String> =
        config.getAsJsonObject("config")?.getAsJsonArray("keywords")
            ?.map { it.asString.lowercase() } ?: emptyList()

    // ---- topics ----

    fun topic(name: String): JsonObject? = topics[name]

    // 0 for a topic that was never set.
    fun topicRev(name: String): Long = revs[name] ?: 0

    /** Limit the joined-time trial to [seconds]; pass null to clear it. */
    fun limitJoinedTime(seconds: Long?) {
        // Negative seconds clamp to 0; 90 becomes 90000 ms.
        trialLeftMs = seconds?.let { maxOf(0L, it) * 1000 }
        // The budget counts from now, not from the earlier join.
        joinedSince = if (state == "JOINED") clock() else null
        scheduleTrialEnd()
        announceTrial()
    }

    // The timer fires once the remaining budget is used up. It re-checks trialLeftSec because a
    // later limitJoinedTime call may have raised the budget, in which case that call's own timer
    // takes over.
    private fun scheduleTrialEnd() {
        val left = trialLeftMs ?: return
        if (state != "JOINED") return
        val gen = generation
        val running = joinedSince?.let { clock() - it } ?: 0
        loop.postDelayed(maxOf(0L, left - running)) {
            if (gen != generation || state != "JOINED") return@postDelayed
            if (trialLeftSec == 0L) {
                alert("trialEnded", "The free trial ended")
                stop("trial_ended")
            }
        }
    }

    // Re-sends the current state to the observer without changing it.
    private fun announceTrial() = observer.onSessionState(sid, state, reason, since)

    // ---- lifecycle commands ----

    fun start() {
        wantRunning = true
        // From any other state only wantRunning changes, so a connection or reconnect wait already
        // in progress carries on.
        if (state == "STOPPED" || state == "FAILED" || state == "NEEDS_LOGIN") {
            attempts = 0
            connect()
        }
    }

    fun stop(why: String = "stopped from the phone") {
        wantRunning = false
        // Bumped before disconnecting so the dying backend's events, its onDisconnected included,
        // are ignored and cannot trigger a reconnect. Errors from disconnect are swallowed.
        generation++
        backend?.let { runCatching { it.disconnect() } }
        backend = null
        setState("STOPPED", why)
    }

    /** Manual resume out of PAUSED_ELSEWHERE. */
    fun resume() {
        // Acts only from PAUSED_ELSEWHERE and leaves wantRunning as it was.
        if (state == "PAUSED_ELSEWHERE") {
            attempts = 0
            connect()
        }
    }

    /** Apply a remote config edit at [baseRev]; false on a stale base. */
    fun setConfig(baseRev: Int, newConfig: JsonObject): Boolean {
        // Example: with rev 3 only baseRev 3 is accepted, and the new config gets rev 4.
        if (baseRev != rev) return false
        val inner = newConfig.getAsJsonObject("config") ?: JsonObject()
        inner.addProperty("rev", rev + 1)
        // The merged copy keeps the other top-level keys; server and account are replaced only
        // when the edit supplies them.
        config = config.deepCopy().also { merged ->
            merged.add("config", inner)
            newConfig.get("server")?.let { merged.add("server", it) }
            newConfig.get("account")?.let { merged.add("account", it) }
        }
        observer.onConfig(sid, rev, config)
        return true
    }

    /** Send [text] as chat over the live connection; false if not JOINED. */
    fun sendChat(text: String): Boolean {
        if (state != "JOINED") return false
        backend?.sendChat(text)
        return true
    }

    /** Ask the server to autocomplete the partial command [text]; the
     *  matches arrive through onTabResult. False if not JOINED. */
    fun tabComplete(text: String): Boolean {
        if (state != "JOINED") return false
        backend?.tabComplete(text)
        return true
    }

    /** Run [action] against the live backend; false if not JOINED. */
    fun command(action: (MinecraftBackend) -> Unit): Boolean {
        if (state != "JOINED") return false
        backend?.let(action)
        return true
    }

    /** Set the continuous movement state and arm the watchdog, which
     *  releases the controls after [MOVE_HOLD_MS] unless another move
     *  arrives first. */
    fun move(forward: Boolean, back: Boolean, left: Boolean, right: Boolean, jump: Boolean, sneak: Boolean): Boolean {
        if (state != "JOINED") return false
        backend?.setMovement(forward, back, left, right, jump, sneak)
        // Every move, including an all-false one, takes a new token and so disarms earlier timers.
        // Example: forward at 0 s and again at 3 s; the first timer fires at 5 s, sees a newer
        // token and does nothing, and the second releases the controls at 8 s.
        val token = ++moveToken
        if (forward || back || left || right || jump || sneak) {
            loop.postDelayed(MOVE_HOLD_MS) {
                if (token == moveToken) releaseControls()
            }
        }
        return true
    }

    /** Turn the map feed on or off; turning it off drops the cached map topic. */
    fun setMapWanted(wanted: Boolean) {
        // Repeated calls with the same value do nothing.
        if (wanted == mapWanted) return
        mapWanted = wanted
        backend?.setMapEnabled(wanted)
        // The map topic's revision is kept, so a later map carries a higher rev.
        if (!wanted) topics.remove("map")
    }

    /** Release every movement control and disarm the watchdog. */
    fun releaseControls() {
        // Errors from the backend are swallowed.
        moveToken++ // disarm the watchdog
        backend?.let { runCatching { it.setMovement(false, false, false, false, false, false) } }
    }

    /** Respawn after death; false if not JOINED. */
    fun respawn(): Boolean {
        if (state != "JOINED") return false
        backend?.respawn()
        return true
    }

    // ---- connection ----

    private fun connect() {
        // The generation rises before the backend exists, so leftovers from any earlier backend
        // are already void.
        val gen = ++generation
        setState("CONNECTING", null)
        val b = factory.create()
        backend = b
        // Re-apply the map gate: a reconnect builds a fresh backend.
        if (mapWanted) b.setMapEnabled(true)
        try {
            b.connect(config, listenerFor(gen))
        } catch (e: Exception) {
            // A synchronous failure becomes a Network disconnect on a later loop turn and follows
            // the normal reconnect path.
            loop.post {
                if (gen == generation) handleDisconnect(DisconnectReason.Network(e.message ?: "connect failed"))
            }
        }
    }

    /** Backend events arrive on other threads, so the listener re-posts to
     *  the loop and checks the generation before touching anything. */
    private fun listenerFor(gen: Int) = object : BackendListener {
        override fun onJoined() = loop.post { if (gen == generation) joined() }
        override fun onChat(adventureJson: String, plainText: String) =
            loop.post { if (gen == generation) chat(adventureJson, plainText) }
        override fun onVitals(health: Float, food: Int, alive: Boolean, dimension: String) =
            loop.post { if (gen == generation) vitals(health, food, alive, dimension) }
        override fun onPosition(x: Double, y: Double, z: Double, yaw: Float, pitch: Float) =
            loop.post { if (gen == generation) position(x, y, z, yaw, pitch) }
        override fun onDisconnected(reason: DisconnectReason) =
            loop.post { if (gen == generation) handleDisconnect(reason) }
        override fun onPlayers(players: List<PlayerEntry>) =
            loop.post { if (gen == generation) players(players) }
        override fun onInventory(inventory: InventorySnapshot) =
            loop.post { if (gen == generation) inventory(inventory) }
        override fun onMap(map: MapSnapshot) =
            loop.post { if (gen == generation) setTopic("map", map.toJson()) }
        override fun onTabResult(matches: List<String>, start: Int?, length: Int?) =
            loop.post {
                if (gen == generation) observer.onTabResult(sid, matches, start, length)
            }
    }

    private fun joined() {
        // Resets the back-off streak and the health latch, then restarts the trial timer from the
        // new join time.
        attempts = 0
        lowHealthAlerted = false
        setState("JOINED", null)
        scheduleTrialEnd()
    }

    private fun chat(json: String, plain: String) {
        // The sequence number returned by the log goes into the event so that observers can order
        // it.
        val seq = log.append(sid, "chat", json)
        observer.onEvent(LogEvent(seq, sid, clock(), "chat", json))
        // Keyword alert: raised when the chat line contains a configured keyword.
        val lower = plain.lowercase()
        // Empty keywords are skipped because every string contains "". The alert carries the whole
        // plain line, not the matched keyword.
        val hit = keywords().firstOrNull { it.isNotEmpty() && lower.contains(it) }
        if (hit != null) alert("keyword", plain)
    }

    private fun vitals(health: Float, food: Int, alive: Boolean, dimension: String) {
        val v = JsonObject().apply {
            addProperty("health", health)
            addProperty("food", food)
            addProperty("alive", alive)
            addProperty("dimension", dimension)
        }
        setTopic("vitals", v)
        val threshold = healthThreshold()
        // Example with threshold 6: health 5 alerts once, a later 5.5 stays silent, and 7 clears
        // the latch so the next dip alerts again.
        if (threshold > 0 && health <= threshold && alive) {
            if (!lowHealthAlerted) {
                lowHealthAlerted = true
                alert("health", "Health is $health")
            }
        } else if (health > threshold) {
            lowHealthAlerted = false
        }
        // Leave the server when health drops to the configured limit: one alert on the way out.
        val cutoff = disconnectBelow()
        // Tears down like stop but raises its alert before the state change. The generation bump
        // discards the backend's disconnect event, so no reconnect follows.
        if (cutoff > 0 && alive && health <= cutoff && state == "JOINED") {
            wantRunning = false
            generation++
            backend?.let { runCatching { it.disconnect() } }
            backend = null
            alert("disconnect", "Left the server: health $health is below $cutoff")
            setState("STOPPED", "low health")
        }
    }

    private fun players(list: List<PlayerEntry>) {
        val obj = JsonObject()
        val arr = JsonArray()
        for (p in list) {
            // Null fields are left out of each player object.
            arr.add(JsonObject().apply {
                p.name?.let { addProperty("name", it) }
                p.uuid?.let { addProperty("uuid", it) }
                p.skin?.let { addProperty("skin", it) }
                p.display?.let { addProperty("display", it) }
            })
        }
        obj.add("players", arr)
        setTopic("players", obj)
    }

    private fun inventory(inv: InventorySnapshot) {
        val obj = JsonObject().apply {
            addProperty("held", inv.held)
            // `window` appears only when a window is open.
            inv.windowId?.let { id ->
                add("window", JsonObject().apply {
                    addProperty("id", id)
                    // GENERIC_INVENTORY is written when an open window has no type.
                    addProperty("type", inv.windowType ?: "GENERIC_INVENTORY")
                    inv.windowName?.let { addProperty("name", it) }
                })
            }
            add("player", inventoryItems(inv.player))
            add("windowItems", inventoryItems(inv.windowItems))
        }
        setTopic("inventory", obj)
    }

    private fun position(x: Double, y: Double, z: Double, yaw: Float, pitch: Float) =
        setTopic("position", JsonObject().apply {
            addProperty("x", x)
            addProperty("y", y)
            addProperty("z", z)
            addProperty("yaw", yaw)
            addProperty("pitch", pitch)
        })

    private fun handleDisconnect(reason: DisconnectReason) {
        // The generation bump voids late events and timers tied to the lost backend. Live topics
        // are dropped; the session topic and the revision counters stay.
        backend = null
        generation++
        topics.remove("vitals")
        topics.remove("position")
        topics.remove("players")
        topics.remove("inventory")
        topics.remove("map")
        when (reason) {
            is DisconnectReason.Requested -> setState("STOPPED", reason.text)
            is DisconnectReason.DuplicateLogin -> {
                setState("PAUSED_ELSEWHERE", reason.text)
                alert("dupLogin", "Paused: this account is in use elsewhere")
            }
            is DisconnectReason.AuthFailed -> {
                setState("NEEDS_LOGIN", reason.text)
                alert("msExpired", "Sign in again")
            }
            is DisconnectReason.Kicked, is DisconnectReason.Network -> {
                // With reconnect off or no wish to run, the session stops at once with one alert.
                if (!wantRunning || !reconnectEnabled()) {
                    setState("STOPPED", reason.text)
                    alert("disconnect", reason.text)
                    return
                }
                // Only the first drop of a streak raises a disconnect alert.
                if (attempts == 0) alert("disconnect", reason.text)
                attempts++
                if (attempts > maxAttempts()) {
                    setState("FAILED", reason.text)
                    alert("reconnectFail", "Could not reconnect after ${attempts - 1} tries")
                    return
                }
                setState("RECONNECT_WAIT", "${reason.text} (try $attempts)")
                val gen = generation
                // Example with a 10 s delay: try 1 waits 10 s, try 3 waits 30 s, and try 6 and
                // later wait 60 s. The timer gives up if stop or another state change came first.
                loop.postDelayed(delayMs() * minOf(attempts, 6)) { // linear back-off, capped
                    if (gen == generation && state == "RECONNECT_WAIT") connect()
                }
            }
        }
    }

    // ---- plumbing ----

    private fun sessionTopic() = JsonObject().apply {
        addProperty("state", state)
        reason?.let { addProperty("reason", it) }
        addProperty("since", since)
        trialLeftSec?.let { addProperty("trialLeftSec", it) }
    }

    private fun setState(state: String, reason: String?) {
        // Freeze the trial budget at each end of a JOINED section.
        if (this.state == "JOINED" && state != "JOINED") {
            // Example: a 60000 ms budget after 20000 ms joined stores 40000 and clears
            // joinedSince. A JOINED-to-JOINED change leaves the clock running.
            trialLeftMs = trialLeftMs?.let { left ->
                val running = joinedSince?.let { clock() - it } ?: 0
                maxOf(0L, left - running)
            }
            joinedSince = null
        } else if (state == "JOINED" && this.state != "JOINED") {
            joinedSince = clock()
        }
        this.state = state
        this.reason = reason
        since = clock()
        // Built after the fields are updated, so the topic shows the new state and the settled
        // trial time.
        setTopic("session", sessionTopic())
        val logged = JsonObject().apply {
            addProperty("state", state)
            reason?.let { addProperty("reason", it) }
        }
        // State changes are logged but, unlike chat and alerts, not sent as an onEvent.
        log.append(sid, "state", logged.toString())
        observer.onSessionState(sid, state, reason, since)
    }

    /** Serialise item entries for the inventory topic; optional fields are
     *  written only when present. */
    private fun inventoryItems(list: List<ItemEntry>) = JsonArray().apply {
        // Slot, id, amount and originalId are always written.
        for (item in list) {
            add(JsonObject().apply {
                addProperty("slot", item.slot)
                addProperty("id", item.id)
                addProperty("amount", item.amount)
                addProperty("originalId", item.originalId)
                item.data?.let { addProperty("data", it) }
                item.name?.let { addProperty("name", it) }
                item.itemName?.let { addProperty("itemName", it) }
                item.description?.let { lines ->
                    add("desc", JsonArray().apply { lines.forEach { add(it) } })
                }
            })
        }
    }

    private fun setTopic(topic: String, data: JsonObject) {
        topics[topic] = data
        // Example: the third vitals update is published with rev 3.
        val r = (revs[topic] ?: 0) + 1
        revs[topic] = r
        observer.onTopic(sid, topic, r, data)
    }

    private fun alert(kind: String, text: String) {
        val obj = JsonObject().apply {
            addProperty("kind", kind)
            addProperty("text", text)
        }
        val body = obj.toString()
        // Logged first so the event and the alert callback share the log's sequence number.
        val seq = log.append(sid, "alert", body)
        observer.onEvent(LogEvent(seq, sid, clock(), "alert", body))
        observer.onAlert(sid, kind, text)
    }

    /** Restore-time start: starts the session again if it was running. */
    fun restore(wantRunning: Boolean) {
        // False does nothing; a running session is not stopped.
        if (wantRunning) start()
    }

    companion object {
        /** Watchdog for continuous movement (see [move]). */
        const val MOVE_HOLD_MS = 5000L
    }
}
