// Stand-in for the phone app's Minecraft client library (not served by any registry): inventory,
// player and chat-log records.
package alneto.chatcraft.models

import java.util.UUID

/** A stack in a window [slot]. */
class InventoryItem(val slot: Int, val item: ItemStack)

/** [itemName] is the display name; [originalId] the id before any version remapping. */
class ItemStack(val id: Int, val amount: Int, val originalId: Int, val itemName: String?, val item: Item)

/** Item type: registry [name] (e.g. "bread"), legacy [data] value and lore lines. */
class Item(val name: String?, val data: Int? = null, val description: Array<String>? = null)

/** An entry of the tab list. */
class Player(val name: String, val uuid: UUID?, val skinUrl: String?, val spannableString: CharSequence?)

/** One connection's chat log. */
data class ChatEntry(val id: Long, val serverName: String, val username: String)

/** A chat line (Adventure JSON) of the log [entryId]. */
data class ChatMessage(val entryId: Long, val json: String, val time: Long)
