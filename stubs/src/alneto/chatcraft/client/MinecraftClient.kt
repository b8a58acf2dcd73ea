// Stand-in for the phone app's Minecraft client library (not served by any registry): a client for
// the stand-in server stubs.MinecraftServer, over TCP in the line protocol documented in that file.
package alneto.chatcraft.client

import alneto.chatcraft.client.packetWrappers.WrappedServerCloseWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerOpenWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerChangeHeldItemPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerHealthPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerRespawnPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerTabCompletePacket
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.client.packetWrappers.data.WindowType
import alneto.chatcraft.data.event.DisconnectCause
import alneto.chatcraft.data.event.DisconnectEvent
import alneto.chatcraft.data.event.Position
import alneto.chatcraft.exception.MicrosoftTokenExpired
import alneto.chatcraft.fragments.ItemAction
import alneto.chatcraft.models.ChatEntry
import alneto.chatcraft.models.ChatMessage
import alneto.chatcraft.models.InventoryItem
import alneto.chatcraft.models.Item
import alneto.chatcraft.models.ItemStack
import alneto.chatcraft.models.Player
import alneto.chatcraft.util.MinecraftVersions
import alneto.chatcraft.util.ProtocolUtils
import com.github.steveice10.mc.auth.util.UUIDSerializer
import com.github.steveice10.mc.common.DefaultComponentSerializer
import java.io.EOFException
import java.io.IOException
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.kyori.adventure.text.Component

/**
 * One connection of [account] to [server]. Work runs in [scope]; listener callbacks arrive on its
 * threads. [chatEntry] is the chat log to continue, or null to start one on joining.
 */
class MinecraftClient(
    private val env: ClientEnvironment,
    private val scope: CoroutineScope,
    private val account: ClientAccount,
    private var chatEntry: ChatEntry?,
    private val server: ClientServer,
    private val preferences: ClientPreferences,
) {
    private val listeners = CopyOnWriteArrayList<MinecraftClientListener>()
    private val version = ProtocolUtils.versionCodeToVersion(server.version) ?: MinecraftVersions.entries.last()
    private val chunks = ConcurrentHashMap<Long, ChunkWrapper>()
    private val recurrent = ConcurrentHashMap<Int, Job>()
    private val ended = AtomicBoolean()

    @Volatile private var requested = false
    @Volatile private var socket: Socket? = null
    private var out: Writer? = null

    /** This connection's jobs (commands, anti-AFK, movement), cancelled when it ends. */
    @Volatile private var jobs: CoroutineScope? = null

    @Volatile private var pos = Position(0.0, 0.0, 0.0, 0f, 0f)
    private var groundY = 0.0
    private var chunk = Long.MIN_VALUE

    /** Movement controls: the player walks (or jumps, or sneaks) while they are held. */
    @Volatile var forward = false
    @Volatile var back = false
    @Volatile var left = false
    @Volatile var right = false
    @Volatile var jump = false
    @Volatile var sneak = false

    @Volatile var openWindow: WrappedServerOpenWindowPacket? = null
        private set
    @Volatile var windowInventoryArray: Array<InventoryItem> = emptyArray()
        private set
    @Volatile var playerInventoryArray: Array<InventoryItem> = emptyArray()
        private set

    /** Chunks within view distance, keyed by [ProtocolUtils.chunkCoordToLong]. */
    val loadedChunks: Map<Long, ChunkWrapper> get() = chunks

    fun addListener(listener: MinecraftClientListener) {
        listeners += listener
    }

    private inline fun fire(event: (MinecraftClientListener) -> Unit) = listeners.forEach(event)

    /**
     * Connects, logs in and then reads the server until the connection ends, which is always
     * reported through onDisconnection (unless [disconnect] was called). [reconnect] only changes
     * the dialog state reported.
     */
    suspend fun connect(reconnect: Boolean) = withContext(Dispatchers.IO) {
        ended.set(false)
        requested = false
        env.setCrashKey("server", "${server.host}:${server.port}")
        fire { it.onConnectionDialog(if (reconnect) ConnectionDialogState.RECONNECTING else ConnectionDialogState.CONNECTING) }
        val protocol = try {
            env.createProtocol(version, account)
        } catch (e: MicrosoftTokenExpired) {
            return@withContext end(Component.text(env.text(ClientText.CREDENTIALS_ERROR)), DisconnectCause.PREMIUM, PremiumError.PREMIUM_ERROR_INVALID_SESSION)
        } catch (e: Exception) {
            return@withContext failed(e)
        }
        val s = Socket()
        socket = s
        try {
            s.connect(InetSocketAddress(server.host, server.port), CONNECT_TIMEOUT_MS)
            val reader = s.getInputStream().bufferedReader()
            synchronized(this@MinecraftClient) { out = s.getOutputStream().bufferedWriter() }
            val p = protocol.profile
            send("LOGIN ${p.name} ${preferences.viewDistance}" + (protocol.accessToken?.let { " ${p.id} $it" } ?: ""))
            while (true) handle(reader.readLine() ?: break)
            failed(EOFException("Connection closed"))
        } catch (e: Exception) {
            if (e !is IOException) env.recordException(e)
            failed(e)
        }
    }

    /** Network failure: the reason is the host's DISCONNECTED_REASON text with the cause. */
    private fun failed(e: Exception) =
        end(Component.text(env.text(ClientText.DISCONNECTED_REASON, e.message ?: e.javaClass.simpleName)), DisconnectCause.NETWORK)

    private fun end(reason: Component, cause: DisconnectCause, premium: PremiumError = PremiumError.PREMIUM_ERROR_NONE) {
        if (!ended.compareAndSet(false, true)) return
        runCatching { socket?.close() }
        jobs?.cancel()
        if (requested) return
        env.log(TAG, "disconnected ($cause)")
        fire { it.onDisconnection(DisconnectEvent({ reason }, cause, premium)) }
    }

    private suspend fun handle(line: String) {
        val rest = line.substringAfter(' ', "")
        val a = rest.split(' ').filter { it.isNotEmpty() }
        when (line.substringBefore(' ')) {
            "ONLINE" -> {
                fire { it.onOnlineModeChange(true) }
                end(Component.translatable("multiplayer.disconnect.unverified_username"), DisconnectCause.PREMIUM, PremiumError.PREMIUM_ERROR_REQUIRES_PREMIUM)
            }
            "JOINED" -> joined()
            "KICK" -> {
                val reason = json(rest)
                val text = env.messageFormatter(version).buildCleanedMessage(reason)
                end(reason, if (DisconnectCause.isDuplicateLogin(text)) DisconnectCause.DUPLICATE_LOGIN else DisconnectCause.KICKED)
            }
            "CHAT" -> {
                val message = json(rest)
                fire { it.onMessageReceived(message) }
                chatEntry?.let { env.chatLog.addChat(ChatMessage(it.id, rest, System.currentTimeMillis())) }
            }
            "HEALTH" -> {
                val health = a[0].toFloat()
                fire { it.onHealthChanged(WrappedServerPlayerHealthPacket(health, a[1].toInt())) }
                if (health <= 0f && preferences.autoRespawn) respawn()
            }
            "POS" -> {
                pos = Position(a[0].toDouble(), a[1].toDouble(), a[2].toDouble(), a[3].toFloat(), a[4].toFloat())
                groundY = pos.y
                moved()
            }
            "CHUNK" -> {
                val c = ChunkWrapper(a[0].toInt(), a[1].toInt(), ByteArray(256) { (a[2][it] - '0').toByte() })
                chunks[ProtocolUtils.chunkCoordToLong(c.x, c.z)] = c
                fire { it.onChunkDataChanged(chunks) }
            }
            "PLAYERS" -> {
                val list = a.chunked(2).map { (name, uuid) -> Player(name, UUIDSerializer.fromString(uuid), null, name) }.toTypedArray()
                fire { it.onPlayerListUpdated(list) }
            }
            "INV" -> {
                val items = a.drop(1).map(::item).toTypedArray()
                if (a[0] == "0") {
                    playerInventoryArray = items
                    fire { it.onPlayerInventoryChanged(items) }
                } else {
                    windowInventoryArray = items
                    fire { it.onWindowInventoryChanged(items) }
                }
            }
            "HELD" -> fire { it.onHeldItemChanged(WrappedServerPlayerChangeHeldItemPacket(a[0].toInt())) }
            "OPEN" -> {
                val w = WrappedServerOpenWindowPacket(a[0].toInt(), WindowType.valueOf(a[1]), json(rest.split(' ', limit = 3)[2]))
                openWindow = w
                windowInventoryArray = emptyArray()
                fire { it.onOpenWindowChanged(w) }
            }
            "CLOSE" -> closed(a[0].toInt())
            "RESPAWN" -> fire { it.onRespawnPacket(WrappedServerRespawnPacket(a[0])) }
            "TAB" -> {
                val tab = WrappedServerTabCompletePacket(a.drop(2).toTypedArray(), a[0].toInt(), a[1].toInt())
                fire { it.onTabResponse(tab) }
            }
        }
    }

    private fun json(text: String): Component = DefaultComponentSerializer.get().deserialize(text)

    /** "slot,id,amount,item" as sent in INV. */
    private fun item(field: String): InventoryItem {
        val (slot, id, amount, name) = field.split(',')
        val display = name.split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
        return InventoryItem(slot.toInt(), ItemStack(id.toInt(), amount.toInt(), id.toInt(), display, Item(name)))
    }

    private suspend fun joined() {
        val jobs = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
        this.jobs = jobs
        val entry = chatEntry ?: ChatEntry(0, server.name, account.username).let { it.copy(id = env.chatLog.insertChatEntry(it)) }
        chatEntry = entry
        env.log(TAG, "joined ${server.host}:${server.port} as ${account.username}")
        fire { it.onConnectionDialog(ConnectionDialogState.JOINED) }
        fire { it.onSuccessfulJoin() }
        fire { it.onChatEntryUpdate(entry) }
        val onLogin = listOfNotNull("/spawn".takeIf { preferences.spawnOnJoin }) + preferences.onLoginCommands
        jobs.launch {
            onLogin.forEachIndexed { i, command ->
                if (i > 0) delay(preferences.commandsDelay * 1000L)
                sendMessage(command)
            }
        }
        if (preferences.recurrentCommands.isNotEmpty()) {
            jobs.launch {
                while (true) {
                    delay(preferences.recurrentCommandsDelay.coerceAtLeast(1) * 1000L)
                    preferences.recurrentCommands.forEach(::sendMessage)
                }
            }
        }
        if (preferences.antiAfk) {
            jobs.launch {
                while (true) {
                    delay(ANTI_AFK_MS)
                    send("SWING")
                }
            }
        }
        jobs.launch {
            while (true) {
                delay(TICK_MS)
                step()
            }
        }
    }

    /** One movement tick: walk along the held controls relative to the yaw; jump lifts the player. */
    private fun step() {
        val f = (if (forward) 1 else 0) - (if (back) 1 else 0)
        val s = (if (left) 1 else 0) - (if (right) 1 else 0)
        val y = groundY + if (jump) JUMP else 0.0
        if (f == 0 && s == 0 && y == pos.y) return
        val len = hypot(f.toDouble(), s.toDouble())
        val k = if (len == 0.0) 0.0 else (if (sneak) SNEAK_STEP else WALK_STEP) / len
        val r = Math.toRadians(pos.yaw.toDouble())
        pos = pos.copy(x = pos.x + (-sin(r) * f + cos(r) * s) * k, y = y, z = pos.z + (cos(r) * f + sin(r) * s) * k)
        send("POS ${pos.x} ${pos.y} ${pos.z} ${pos.yaw} ${pos.pitch}")
        moved()
    }

    /** Reports the position; on entering a new chunk, drops the chunks now beyond view distance. */
    private fun moved() {
        val p = pos
        fire { it.onPositionChanged(p) }
        val cx = floor(p.x / 16).toInt()
        val cz = floor(p.z / 16).toInt()
        val key = ProtocolUtils.chunkCoordToLong(cx, cz)
        if (key == chunk) return
        chunk = key
        val vd = preferences.viewDistance
        if (chunks.values.removeIf { abs(it.x - cx) > vd || abs(it.z - cz) > vd }) fire { it.onChunkDataChanged(chunks) }
    }

    private fun closed(windowId: Int) {
        openWindow = null
        windowInventoryArray = emptyArray()
        fire { it.onCloseWindow(WrappedServerCloseWindowPacket(windowId)) }
    }

    /** Writes one protocol line; dropped before login or once the connection is gone. */
    private fun send(line: String) {
        synchronized(this) {
            // A failed write is left to the reader, which sees the broken connection and reports it.
            runCatching { out?.run { write(line + "\n"); flush() } }
        }
    }

    /** Sends a chat line, or a command when it starts with "/". */
    fun sendMessage(text: String) = send("CHAT " + text.replace('\n', ' '))

    fun tabPacket(text: String) = send("TAB " + text.replace('\n', ' '))

    fun respawn() = send("RESPAWN")

    /** Quick-moves the stack at [slot] (left click) or one item of it (right click) across the window. */
    fun windowClick(windowId: Int, slot: Int, item: ItemStack, leftClick: Boolean) =
        send("CLICK $windowId $slot ${if (leftClick) "L" else "R"}")

    fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) = send("DROP $windowId $slot ${if (singleDrop) 1 else 0}")

    /** Acts on a player-inventory item: clicks select a hotbar slot (right click eats food), drops drop. */
    fun inventoryItemInteraction(item: InventoryItem, action: ItemAction) = send("USE ${item.slot} $action")

    /** Repeats [action] on [item]'s slot now and every [delayMs] until cancelled or disconnected. */
    fun startRecurrentClick(item: InventoryItem, action: ItemAction, delayMs: Long) {
        val jobs = jobs ?: return
        cancelRecurrentClick(item.slot)
        recurrent[item.slot] = jobs.launch {
            while (true) {
                inventoryItemInteraction(item, action)
                delay(delayMs)
            }
        }
    }

    fun cancelRecurrentClick(slot: Int) {
        recurrent.remove(slot)?.cancel()
    }

    fun closeWindow(windowId: Int) {
        send("CLOSE $windowId")
        if (openWindow?.windowId == windowId) closed(windowId)
    }

    /** Leaves the server; no onDisconnection follows. */
    fun disconnect() {
        requested = true
        runCatching { socket?.close() }
        jobs?.cancel()
    }

    private companion object {
        const val TAG = "MinecraftClient"
        const val CONNECT_TIMEOUT_MS = 10_000
        const val TICK_MS = 100L
        const val ANTI_AFK_MS = 5_000L

        // Blocks per tick: Minecraft's 4.3 m/s walking and 1.3 m/s sneaking.
        const val WALK_STEP = 0.43
        const val SNEAK_STEP = 0.13
        const val JUMP = 1.25
    }
}
