package alneto.chatcraft.agent

import alneto.chatcraft.client.data.ChunkColors
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.remote.MapSnapshot
import alneto.chatcraft.util.ProtocolUtils

/**
 * Builds the map snapshot from the given chunks: the 3x3 neighbourhood around the player, each
 * column reduced to a colour (-1 where there is none).
 */
object MapTileBuilder {

    fun build(chunks: Map<Long, ChunkWrapper>, playerX: Double, playerZ: Double): MapSnapshot {
        // floor rather than truncation: x = -1.0 gives chunk -1, where toInt alone would give 0.
        val cx = Math.floor(playerX / 16).toInt()
        val cz = Math.floor(playerZ / 16).toInt()
        val tiles = HashMap<Pair<Int, Int>, IntArray>()
        for (dx in -1..1) for (dz in -1..1) {
            val key = ProtocolUtils.chunkCoordToLong(cx + dx, cz + dz)
            // Chunks that are not loaded are left out of tiles rather than filled with -1.
            val chunk = chunks[key] ?: continue
            val colours = IntArray(256)
            for (lx in 0 until 16) for (lz in 0 until 16) {
                val c = try {
                    ChunkColors.columnColor(chunk, lx, lz)
                } catch (e: Exception) {
                    null   // a failing column stays blank; the rest of the snapshot goes on
                }
                // The index is lx * 16 + lz, so lx selects a row of 16. The colour packs as
                // 0xRRGGBB; for example, r=255, g=128, b=0 gives 0xFF8000. A packed colour is
                // never negative, so it cannot clash with -1.
                colours[lx * 16 + lz] = if (c == null) -1
                    else ((c.r and 0xFF) shl 16) or ((c.g and 0xFF) shl 8) or (c.b and 0xFF)
            }
            tiles[(cx + dx) to (cz + dz)] = colours
        }
        return MapSnapshot(cx, cz, tiles)
    }
}
