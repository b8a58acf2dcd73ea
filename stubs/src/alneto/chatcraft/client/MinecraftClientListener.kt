// Stand-in for the phone app's Minecraft client library (not served by any registry): the
// client's event callbacks.
package alneto.chatcraft.client

import alneto.chatcraft.client.packetWrappers.WrappedServerCloseWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerOpenWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerChangeHeldItemPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerHealthPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerRespawnPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerTabCompletePacket
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.client.packetWrappers.data.MapItemData
import alneto.chatcraft.data.event.DisconnectEvent
import alneto.chatcraft.data.event.Position
import alneto.chatcraft.models.ChatEntry
import alneto.chatcraft.models.InventoryItem
import alneto.chatcraft.models.Player
import net.kyori.adventure.text.Component

/** Events of a [MinecraftClient], delivered on its I/O threads. All default to no-ops. */
interface MinecraftClientListener {
    fun onSuccessfulJoin() {}
    fun onMessageReceived(message: Component) {}
    fun onHealthChanged(value: WrappedServerPlayerHealthPacket) {}
    fun onRespawnPacket(packet: WrappedServerRespawnPacket) {}
    fun onPositionChanged(coord: Position) {}

    /** Reported once per connection, never after [MinecraftClient.disconnect]. */
    fun onDisconnection(disconnect: DisconnectEvent) {}
    fun onChatEntryUpdate(chatEntry: ChatEntry?) {}
    fun onPlayerInventoryChanged(inventory: Array<InventoryItem>) {}
    fun onWindowInventoryChanged(inventory: Array<InventoryItem>) {}
    fun onOpenWindowChanged(window: WrappedServerOpenWindowPacket?) {}
    fun onCloseWindow(window: WrappedServerCloseWindowPacket) {}
    fun onHeldItemChanged(heldItem: WrappedServerPlayerChangeHeldItemPacket) {}
    fun onPlayerListUpdated(playerList: Array<Player>) {}
    fun onTabResponse(tabResponse: WrappedServerTabCompletePacket) {}
    fun onOnlineModeChange(value: Boolean) {}
    fun onSaveAccountInfo(account: ClientAccount) {}
    fun onSaveServerInfo(server: ClientServer) {}
    fun onConnectionDialog(state: ConnectionDialogState) {}
    fun onChunkDataChanged(loadedChunks: Map<Long, ChunkWrapper>) {}
    fun onMapDataChanged(value: MapItemData?) {}
    fun onBlockChanged(x: Int, y: Int, z: Int) {}
}
