package alneto.chatcraft.agent

/**
 * One item stack in an inventory slot. `data`, `name`, `description`
 * and `itemName` are only set when present.
 */
data class ItemEntry(
    val slot: Int,
    val id: Int,
    val data: Int?,
    val name: String?,
    val description: List<String>?,
    val amount: Int,
    val originalId: Int,
    val itemName: String?,
)
