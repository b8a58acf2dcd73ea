// Stand-in for the phone app's Minecraft client library (not served by any registry): the server
// packets the client hands to its listeners.
package alneto.chatcraft.client.packetWrappers

import alneto.chatcraft.client.packetWrappers.data.WindowType
import net.kyori.adventure.text.Component

class WrappedServerPlayerHealthPacket(val health: Float, val food: Int)

/** [dimension] is e.g. "overworld". */
class WrappedServerRespawnPacket(val dimension: String)

class WrappedServerOpenWindowPacket(val windowId: Int, val type: WindowType, val name: Component)

class WrappedServerCloseWindowPacket(val windowId: Int)

/** [slot] is the hotbar index, 0..8. */
class WrappedServerPlayerChangeHeldItemPacket(val slot: Int)

/** [matches] replace [length] characters of the asked text from index [start]. */
class WrappedServerTabCompletePacket(val matches: Array<String>, val start: Int?, val length: Int?)
