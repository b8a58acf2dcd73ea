// Stand-in for the phone app's Minecraft client library (not served by any registry): chunk, map
// and window data carried by server packets.
package alneto.chatcraft.client.packetWrappers.data

/**
 * Chunk ([x], [z]) of a flat world: the top block of each column, index `lx * 16 + lz`
 * (0 air, 1 grass, 2 sand, 3 water, 4 stone).
 */
class ChunkWrapper(val x: Int, val z: Int, val blocks: ByteArray)

/** Pixels of a map item (128x128 palette indices). */
class MapItemData(val mapId: Int, val colors: ByteArray)

enum class WindowType { GENERIC_9X3 }
