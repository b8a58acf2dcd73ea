/*
 * Adapts a MinecraftClient to the MinecraftBackend interface. connect reads a JSON config with
 * server, account and config sections, builds the client and an Adapter listener, then starts the
 * connection on a coroutine scope that belongs to the backend. Chat, tab completion, clicks and
 * movement go straight to the client, and slot-based commands first look up the item in the open
 * window or in the player inventory. The Adapter caches vitals, dimension, position and inventory
 * from client callbacks, sends them to the BackendListener as snapshots, and batches map rebuilds.
 * Each connect replaces scope, client and adapter, and the commands do nothing until connect has
 * run.
 */
package alneto.chatcraft.agent

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import alneto.chatcraft.client.ClientAccount
import alneto.chatcraft.client.ClientEnvironment
import alneto.chatcraft.client.ClientPreferences
import alneto.chatcraft.client.ClientServer
import alneto.chatcraft.client.ConnectionDialogState
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.MinecraftClientListener
import alneto.chatcraft.client.PremiumError
import alneto.chatcraft.client.packetWrappers.WrappedServerCloseWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerOpenWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerChangeHeldItemPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerHealthPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerRespawnPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerTabCompletePacket
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.client.packetWrappers.data.MapItemData
import alneto.chatcraft.data.event.DisconnectCause
import alneto.chatcraft.data.event.DisconnectEvent
import alneto.chatcraft.data.event.Position
import alneto.chatcraft.fragments.ItemAction
import alneto.chatcraft.models.ChatEntry
import alneto.chatcraft.models.InventoryItem
import alneto.chatcraft.models.Player
import alneto.chatcraft.util.MinecraftVersions
import alneto.chatcraft.util.ProtocolUtils
import net.kyori.adventure.text.Component

/**
 * [MinecraftBackend] backed by a [MinecraftClient].
 *
 * It maps commands onto the client's API and forwards the client's events
 * to a [BackendListener].
 */
class MinecraftClientBackend(
    private val env: ClientEnvironment,
) : MinecraftBackend {
    /**
     * Created by connect. disconnect cancels it two seconds after asking the client to disconnect.
     */
    private var scope: CoroutineScope? = null
    private var client: MinecraftClient? = null

    /**
     * Volatile so that an adapter assigned in connect is visible to setMapEnabled when it is
     * called from another thread.
     */
    @Volatile
    private var adapter: Adapter? = null

    override fun connect(config: JsonObject, listener: BackendListener) {
        // Only the server section is required. A missing account or config section becomes an
        // empty object, so every lookup in it returns null and falls back to its default.
        val server = config.getAsJsonObject("server") ?: throw IllegalArgumentException("server missing")
        val account = config.getAsJsonObject("account") ?: JsonObject()
        val cfg = config.getAsJsonObject("config") ?: JsonObject()

        val host = server["host"].asString
        // Falls back to 25565 when the port is absent.
        val port = server["port"]?.asInt ?: 25565
        val version =
            resolveVersion(server) ?: throw IllegalArgumentException("unsupported Minecraft version")

        // A missing or blank name becomes "ChatCraft".
        val offlineName = account["name"]?.asString?.takeIf { it.isNotBlank() } ?: "ChatCraft"
        // Premium mode is on only when type is exactly "microsoft". The uuid is passed to
        // ClientAccount only in that case.
        val premium = account["type"]?.asString == "microsoft"
        val msUuid = account["uuid"]?.asString

        // SupervisorJob keeps a failing child, such as a map build, from cancelling the sibling
        // coroutines, including the connection.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        this.scope = scope

        val clientAccount =
            ClientAccount(offlineName, if (premium) msUuid else null, premium)
        // The ClientServer gets the host twice, the protocol number of the resolved version, and a
        // forge flag that defaults to false.
        val client =
            MinecraftClient(
                env,
                scope,
                clientAccount,
                null,
                ClientServer(host, host, port, version.protocol, server["forge"]?.asBoolean ?: false, emptyArray(), false),
                preferencesFrom(cfg),
            )
        this.client = client

        // The formatter matches the resolved version and turns components into plain text for chat
        // and disconnect messages.
        val formatter = env.messageFormatter(version)
        // The chunks lambda reads client.loadedChunks each time a map is built, so a build sees
        // the chunks current at that moment rather than those at connect time.
        val adapter =
            Adapter(
                out = listener,
                plain = formatter::buildCleanedMessage,
                chunks = { client.loadedChunks },
                scope = scope,
            )
        this.adapter = adapter
        // The adapter is registered before the connect coroutine starts, so callbacks raised
        // during login reach it.
        client.addListener(adapter)

        // Launched on the scope, so connect returns before the connection is made. Failures arrive
        // later through onDisconnection.
        scope.launch { client.connect(false) }
    }

    override fun disconnect() {
        // runCatching swallows any exception from client.disconnect, so scope cancellation is
        // still scheduled. A null client makes this a no-op.
        runCatching { client?.disconnect() }
        val scope = scope
        // Cancel the scope after a short delay.
        if (scope != null) {
            // This coroutine runs on the scope it cancels, so cancelling also ends this coroutine.
            scope.launch {
                delay(2_000)
                scope.cancel()
            }
        }
    }

    override fun sendChat(text: String) {
        client?.sendMessage(text)
    }

    override fun tabComplete(text: String) {
        client?.tabPacket(text)
    }

    override fun respawn() {
        client?.respawn()
    }

    /**
     * Uses the window inventory only when a window is open, its id equals windowId, and windowId
     * is not 0. Otherwise it uses the player inventory. Example: with window 3 open, windowId 5
     * reads the player inventory. Returns null when there is no client or no item has that slot.
     */
    private fun itemAt(
        windowId: Int,
        slot: Int,
    ): InventoryItem? {
        val c = client ?: return null
        val source =
            if (c.openWindow?.windowId == windowId && windowId != 0) {
                c.windowInventoryArray
            } else {
                c.playerInventoryArray
            }
        return source.firstOrNull { it.slot == slot }
    }

    override fun windowClick(
        windowId: Int,
        slot: Int,
        leftClick: Boolean,
    ) {
        // An empty slot has no entry, so the click is silently ignored.
        val item = itemAt(windowId, slot) ?: return
        client?.windowClick(windowId, slot, item.item, leftClick)
    }

    override fun windowDrop(
        windowId: Int,
        slot: Int,
        singleDrop: Boolean,
    ) {
        // Unlike clicks, a drop sends the slot without looking up the item.
        client?.windowDropItem(windowId, slot, singleDrop)
    }

    override fun itemAction(
        slot: Int,
        action: String,
    ) {
        // Always reads the player inventory, because window 0 never selects the window array.
        val item = itemAt(0, slot) ?: return
        // ItemAction.valueOf throws IllegalArgumentException for a name that is not an enum
        // constant.
        client?.inventoryItemInteraction(item, ItemAction.valueOf(action))
    }

    override fun startRecurrentClick(
        slot: Int,
        action: String,
        delayMs: Long,
    ) {
        val item = itemAt(0, slot) ?: return
        client?.startRecurrentClick(item, ItemAction.valueOf(action), delayMs)
    }

    override fun cancelRecurrentClick(slot: Int) {
        client?.cancelRecurrentClick(slot)
    }

    override fun closeWindow(windowId: Int) {
        client?.closeWindow(windowId)
    }

    override fun setMapEnabled(enabled: Boolean) {
        // Before the first connect there is no adapter, so the toggle is dropped.
        adapter?.setMapEnabled(enabled)
    }

    override fun setMovement(
        forward: Boolean,
        back: Boolean,
        left: Boolean,
        right: Boolean,
        jump: Boolean,
        sneak: Boolean,
    ) {
        // Only sets the client's key flags. Before connect there is no client and nothing changes.
        client?.let {
            it.forward = forward
            it.back = back
            it.left = left
            it.right = right
            it.jump = jump
            it.sneak = sneak
        }
    }

    /** Forwards [MinecraftClient]'s callbacks to a [BackendListener]. */
    private class Adapter(
        private val out: BackendListener,
        private val plain: (Component) -> String,
        private val chunks: () -> Map<Long, ChunkWrapper>,
        private val scope: CoroutineScope,
    ) : MinecraftClientListener {
        /**
         * Written from setMapEnabled and read by the pending map coroutine, which checks it again
         * after its delay.
         */
        @Volatile
        private var mapEnabled = false
        /**
         * Stays "overworld" until the first respawn packet arrives, because only onRespawnPacket
         * changes it.
         */
        private var dimension = "overworld"
        /**
         * Food and health start at 20 and change only in onHealthChanged.
         */
        private var food = 20
        private var health = 20f

        // Latest player position, used to centre the map.
        @Volatile
        private var px = 0.0

        /**
         * Enabling asks for a build at once. Disabling drops any pending build, because that build
         * checks mapEnabled again before sending.
         */
        fun setMapEnabled(enabled: Boolean) {
            mapEnabled = enabled
            if (enabled) scheduleMap()
        }

        // Batches map updates: requests made while a build is pending are dropped.
        private fun scheduleMap() {
            // Nothing is built until a position is known. A request made while a build is pending
            // is covered by that build, which reads the chunks and px/pz only after its 500 ms
            // delay.
            if (!mapEnabled || !havePosition || mapScheduled) return
            mapScheduled = true
            scope.launch {
                delay(500)
                // The flag is cleared before building, so a request that arrives during the build
                // schedules a fresh one.
                mapScheduled = false
                if (mapEnabled) {
                    out.onMap(MapTileBuilder.build(chunks(), px, pz))
                }
            }
        }

        @Volatile
        private var pz = 0.0

        @Volatile
        private var havePosition = false

        @Volatile
        private var mapScheduled = false

        /**
         * Sentinel compared with the first reported chunk key. Afterwards it holds the key of the
         * last chunk that triggered a map request.
         */
        @Volatile
        private var lastChunk = Long.MIN_VALUE

        override fun onSuccessfulJoin() = out.onJoined()

        override fun onMessageReceived(message: Component) {
            // Chat is forwarded twice over: as serialized component JSON and as plain text.
            val json = DefaultComponentSerializer.get().serialize(message)
            out.onChat(json, plain(message))
        }

        override fun onHealthChanged(value: WrappedServerPlayerHealthPacket) {
            health = value.health
            food = value.food
            // The alive flag is derived from health alone. For example, health 0.0 reports dead
            // whatever the food value.
            out.onVitals(health, food, health > 0f, dimension)
        }

        override fun onRespawnPacket(packet: WrappedServerRespawnPacket) {
            dimension = packet.dimension.toString()
        }

        /**
         * floor keeps negative coordinates in the correct chunk. For example, x = -0.5 gives
         * floor(-0.03125) = -1, where truncating toInt would give chunk 0.
         */
        override fun onPositionChanged(coord: Position) {
            px = coord.x
            pz = coord.z
            havePosition = true
            // Re-centre the map whenever the player crosses into a new chunk.
            val chunk = ProtocolUtils.chunkCoordToLong(
                kotlin.math.floor(coord.x / 16).toInt(),
                kotlin.math.floor(coord.z / 16).toInt(),
            )
            if (chunk != lastChunk) {
                lastChunk = chunk
                scheduleMap()
            }
            // Position goes to the listener on every callback, even when only the chunk check
            // decides whether a map is built.
            out.onPosition(coord.x, coord.y, coord.z, coord.yaw, coord.pitch)
        }

        override fun onDisconnection(disconnect: DisconnectEvent) {
            val text = plain(disconnect.reason.invoke())
            val reason =
                when {
                    // Premium errors are checked first, so they win over the network and
                    // duplicate-login cases. REQUIRES_PREMIUM gets the Microsoft-account message,
                    // and any other non-NONE value asks the user to sign in again.
                    disconnect.isPremiumError() != PremiumError.PREMIUM_ERROR_NONE ->
                        DisconnectReason.AuthFailed(
                            if (disconnect.isPremiumError() ==
                                PremiumError.PREMIUM_ERROR_REQUIRES_PREMIUM
                            ) {
                                "This server requires a Microsoft account"
                            } else {
                                "Sign in again"
                            },
                        )
                    // Messages starting with the connection-failed marker become network errors,
                    // with the marker stripped.
                    text.startsWith(AgentClientEnvironment.CONNECTION_FAILED) ->
                        DisconnectReason.Network(text.removePrefix(AgentClientEnvironment.CONNECTION_FAILED))
                    // Anything that is not an auth, network or duplicate-login case is reported as
                    // a kick carrying the plain reason text.
                    disconnect.cause == DisconnectCause.DUPLICATE_LOGIN ->
                        DisconnectReason.DuplicateLogin(text)
                    else -> DisconnectReason.Kicked(text)
                }
            out.onDisconnected(reason)
        }

        override fun onChatEntryUpdate(chatEntry: ChatEntry?) = Unit

        // --- Inventory -------------------------------------------------------
        private var player: Array<InventoryItem> = emptyArray()
        private var windowItems: Array<InventoryItem> = emptyArray()
        private var held = 0
        private var window: WrappedServerOpenWindowPacket? = null

        /**
         * Flattens each InventoryItem into an ItemEntry, with the description array copied into a
         * list.
         */
        private fun entries(items: Array<InventoryItem>): List<ItemEntry> =
            items.map {
                ItemEntry(
                    slot = it.slot,
                    id = it.item.id,
                    data = it.item.item.data,
                    name = it.item.item.name,
                    description = it.item.item.description?.toList(),
                    amount = it.item.amount,
                    originalId = it.item.originalId,
                    itemName = it.item.itemName,
                )
            }

        /**
         * Every change sends the full state. windowItems is sent empty when no window is open,
         * even if items are still cached.
         */
        private fun sendInventory() {
            out.onInventory(
                InventorySnapshot(
                    held = held,
                    windowId = window?.windowId,
                    windowType = window?.type?.name,
                    windowName = window?.name?.let { DefaultComponentSerializer.get().serialize(it) },
                    player = entries(player),
                    windowItems = if (window != null) entries(windowItems) else emptyList(),
                ),
            )
        }

        override fun onPlayerInventoryChanged(inventory: Array<InventoryItem>) {
            player = inventory
            sendInventory()
        }

        /**
         * Only caches the window items. Whether they are sent depends on window being set.
         */
        override fun onWindowInventoryChanged(inventory: Array<InventoryItem>) {
            windowItems = inventory
            sendInventory()
        }

        override fun onOpenWindowChanged(window: WrappedServerOpenWindowPacket?) {
            this.window = window
            sendInventory()
        }

        /**
         * Closing clears both the window and its items. onOpenWindowChanged with null clears only
         * the window reference.
         */
        override fun onCloseWindow(window: WrappedServerCloseWindowPacket) {
            this.window = null
            windowItems = emptyArray()
            sendInventory()
        }

        /**
         * Stores the slot number from the packet as the held index.
         */
        override fun onHeldItemChanged(heldItem: WrappedServerPlayerChangeHeldItemPacket) {
            held = heldItem.slot
            sendInventory()
        }

        /**
         * The uuid and the formatted name are turned into strings, and a null in either stays
         * null.
         */
        override fun onPlayerListUpdated(playerList: Array<Player>) {
            out.onPlayers(
                playerList.map {
                    PlayerEntry(
                        it.name,
                        it.uuid?.toString(),
                        it.skinUrl,
                        it.spannableString?.toString(),
                    )
                },
            )
        }

        override fun onTabResponse(tabResponse: WrappedServerTabCompletePacket) {
            out.onTabResult(
                tabResponse.matches.toList(),
                tabResponse.start,
                tabResponse.length,
            )
        }

        override fun onOnlineModeChange(value: Boolean) = Unit

        override fun onSaveAccountInfo(account: ClientAccount) = Unit

        override fun onSaveServerInfo(server: ClientServer) = Unit

        override fun onConnectionDialog(state: ConnectionDialogState) = Unit

        // --- Map -------------------------------------------------------------
        override fun onChunkDataChanged(loadedChunks: Map<Long, ChunkWrapper>) = scheduleMap()

        override fun onMapDataChanged(value: MapItemData?) = Unit

        /**
         * Chunk updates and single block changes both only request a rebuild. scheduleMap drops
         * the request if a build is already pending.
         */
        override fun onBlockChanged(
            x: Int,
            y: Int,
            z: Int,
        ) = scheduleMap()
    }

    /**
     * A missing version returns null, which makes connect throw. A JSON number is read as a
     * protocol code and any other value as a version name.
     */
    private fun resolveVersion(server: JsonObject): MinecraftVersions? {
        val v = server["version"] ?: return null
        return if (v.isJsonPrimitive && v.asJsonPrimitive.isNumber) {
            ProtocolUtils.versionCodeToVersion(v.asInt)
        } else {
            ProtocolUtils.versionNameToVersion(v.asString)
        }
    }

    companion object {
        /** Limits applied to values read from the config. */
        const val MAX_COMMANDS = 20
        /**
         * Commands longer than this are cut to this many characters.
         */
        const val MAX_COMMAND_LENGTH = 256
        /**
         * Upper bound in seconds for both command delays. The lower bound is 0.
         */
        const val MAX_DELAY_SEC = 3600

        /**
         * Builds [ClientPreferences] from a `config` object. Missing or
         * mistyped fields fall back to defaults.
         */
        fun preferencesFrom(cfg: JsonObject): ClientPreferences {
            // Only real JSON booleans count. A string "true" or a number gives false.
            fun flag(k: String) = cfg[k]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: false

            // Non-numeric values use the default, and the result is clamped. For example, 5000
            // becomes 3600 and -3 becomes 0.
            fun delaySec(
                k: String,
                default: Int,
            ): Int = (cfg[k]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt ?: default)
                .coerceIn(0, MAX_DELAY_SEC)

            // A missing array gives an empty list. Non-primitive elements are skipped.
            fun commands(k: String): List<String> {
                val arr = cfg.getAsJsonArray(k) ?: return emptyList()
                return arr
                    .mapNotNull { el ->
                        if (!el.isJsonPrimitive) {
                            null
                        } else {
                            // Primitives such as numbers become their string form. Entries are
                            // trimmed, blank ones dropped, and long ones truncated, and the first
                            // 20 survivors are kept. For example, 25 entries with 3 blank yield
                            // the first 20 of the remaining 22.
                            el.asString.trim().takeIf { it.isNotEmpty() }?.take(MAX_COMMAND_LENGTH)
                        }
                    }.take(MAX_COMMANDS)
            }

            // Settings not read from the config are fixed here, for example 10 reconnect attempts
            // and no forge mods.
            return ClientPreferences(
                anvilLocation = false,
                antiAfk = flag("antiAfk"),
                recurrentCommands = commands("recurrentCommands").toTypedArray(),
                commandsDelay = delaySec("commandsDelaySec", 2),
                recurrentCommandsDelay = delaySec("recurrentCommandsDelaySec", 60),
                easyMoneyMode = false,
                spawnOnJoin = flag("spawnOnJoin"),
                onLoginCommands = commands("loginCommands"),
                displayLocation = false,
                maxReconnectAttempts = 10,
                forgeMods = emptyArray(),
                notificationOnPrivateMessage = false,
                safeScreen = false,
                // Bounded to 2..16, default 4.
                viewDistance = (cfg["viewDistance"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt ?: 4).coerceIn(2, 16),
                autoRespawn = flag("autoRespawn"),
            )
        }
    }
}
