package alneto.chatcraft.agent

import alneto.chatcraft.remote.Msg
import com.google.gson.JsonObject
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.fail
import stubs.MinecraftServer
import stubs.PhoneLink
import stubs.RelayServer

/**
 * The agent wired as Main wires it (identity, phones, pairing, loop, chat log, sessions, relay
 * client), against the relay and Minecraft server stand-ins on loopback ports.
 */
class AgentRig(
    val dir: File = Files.createTempDirectory("agent").toFile(),
    sealKey: ByteArray? = null,
    val mc: MinecraftServer = MinecraftServer().apply { start() },
    accounts: MicrosoftAccounts? = null,
) : AutoCloseable {
    val relay = RelayServer().apply { start() }
    val identity = AgentIdentity.loadOrCreate(dir)
    val devices = DeviceTable(File(dir, "devices.json"))
    val pairings = PairingManager()
    val loop = ExecutorLoop()
    /** Added to the chat log's clock, to write events in the past. */
    @Volatile var logClockShift = 0L
    val chatLog = ChatLog(File(dir, "chat.db")) { System.currentTimeMillis() + logClockShift }
    lateinit var client: RelayClient
    val manager = SessionManager(
        loop, { MinecraftClientBackend(AgentClientEnvironment(DirectoryRawResources(File("stubs/raw")))) },
        chatLog, File(dir, "sessions.json"),
        notifier = { t, b, kind -> client.notifyPhones(t, b, kind) },
        sealKey = sealKey,
    )
    val services = AgentServices(identity, devices, pairings, "rig", "1.0.0", SessionHandler(loop, manager, accounts),
        sessionsProvider = manager::summary)

    init {
        client = RelayClient("ws://127.0.0.1:${relay.port}", services).apply { start() }
        await("the relay claim") { client.isClaimed }
    }

    fun phone() = TestPhone(this)

    /** A phone paired with [code] (a fresh one by default), its "paired" answer read. */
    fun pairedPhone(code: String = pairings.create()): TestPhone = phone().apply {
        send("pair") { addProperty("pairSecret", code); addProperty("pushToken", "token-1") }
        paired = expect("paired")
    }

    /** Starts a session on the Minecraft stand-in as [name], attaches [phone] to it and waits for JOINED. */
    fun joinedSession(phone: TestPhone, name: String = "Bot", config: JsonObject.() -> Unit = {}): String {
        phone.send("session.start") {
            addProperty("req", "start")
            add("server", JsonObject().apply { addProperty("host", "127.0.0.1"); addProperty("port", mc.port); addProperty("version", "1.20.4") })
            add("account", JsonObject().apply { addProperty("name", name) })
            add("config", JsonObject().apply(config))
        }
        val sid = phone.expect("ack") { it.req == "start" }.str("sid")!!
        phone.send("resume") { addProperty("sid", sid) }
        phone.awaitState("JOINED")
        return sid
    }

    override fun close() {
        client.stop(); relay.stop(); mc.stop(); loop.close()
    }

    companion object {
        fun await(what: String, secs: Long = 10, cond: () -> Boolean) {
            val deadline = System.currentTimeMillis() + secs * 1000
            while (!cond()) {
                if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
                Thread.sleep(20)
            }
        }
    }
}

/** A phone on the rig's relay, through the phone stand-in's link; what it receives queues in [inbox]. */
class TestPhone(rig: AgentRig) {
    val inbox = LinkedBlockingQueue<Msg>()
    val ended = CompletableFuture<Throwable?>()
    var paired: Msg? = null
    private val established = CompletableFuture<Unit>()
    private val link = PhoneLink("ws://127.0.0.1:${rig.relay.port}", rig.identity.slot, inbox::add,
        { send(Msg.of("hello") { addProperty("v", 1) }); established.complete(Unit) }, { ended.complete(it) })

    init {
        established.get(10, TimeUnit.SECONDS)
    }

    fun send(type: String, fill: JsonObject.() -> Unit = {}) = link.send(Msg.of(type, fill))

    /** The next message of [type] that matches, skipping the others; fails after [secs]. */
    fun expect(type: String, secs: Long = 10, match: (Msg) -> Boolean = { true }): Msg {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(secs)
        while (true) {
            val m = inbox.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS) ?: fail("no $type arrived")
            if (m.t == type && match(m)) return m
        }
    }

    fun awaitState(state: String, secs: Long = 10) = expect("session.state", secs) { it.str("state") == state }

    fun close() = link.close()
}
