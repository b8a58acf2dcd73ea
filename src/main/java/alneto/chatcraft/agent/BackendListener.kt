package alneto.chatcraft.agent

import alneto.chatcraft.remote.MapSnapshot

/** Receives events from a [MinecraftBackend]; the later callbacks are optional. */
interface BackendListener {
    fun onJoined()

    /** A chat line as Adventure JSON plus its plain text. */
    fun onChat(adventureJson: String, plainText: String)

    fun onVitals(health: Float, food: Int, alive: Boolean, dimension: String)

    fun onPosition(x: Double, y: Double, z: Double, yaw: Float, pitch: Float)

    fun onDisconnected(reason: DisconnectReason)

    /**
     * The default no-op bodies let a listener skip players, tab results, inventory and maps.
     */
    fun onPlayers(players: List<PlayerEntry>) {}

    fun onTabResult(matches: List<String>, start: Int?, length: Int?) {}

    fun onInventory(inventory: InventorySnapshot) {}

    fun onMap(map: MapSnapshot) {}
}
