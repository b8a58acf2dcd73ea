package alneto.chatcraft.agent

/**
 * Held slot, the open window (if any), and the items of the player
 * inventory and of that window.
 */
data class InventorySnapshot(
    val held: Int,
    val windowId: Int?,
    val windowType: String?,
    val windowName: String?,
    val player: List<ItemEntry>,
    val windowItems: List<ItemEntry>,
)
