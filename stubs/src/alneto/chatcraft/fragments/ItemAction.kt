// Stand-in for the phone app's Minecraft client library (not served by any registry).
package alneto.chatcraft.fragments

/** What to do with an inventory item. */
enum class ItemAction { LEFT_CLICK, RIGHT_CLICK, DROP, DROP_STACK }
