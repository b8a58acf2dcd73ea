// Stand-in for the phone app's Minecraft client library (not served by any registry): map colours
// of chunk columns.
package alneto.chatcraft.client.data

import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper

object ChunkColors {
    class Rgb(val r: Int, val g: Int, val b: Int)

    // Indexed by block id (see ChunkWrapper); air has no colour.
    private val palette = arrayOf(null, Rgb(0x7F, 0xB2, 0x38), Rgb(0xF7, 0xE9, 0xA3), Rgb(0x40, 0x40, 0xFF), Rgb(0x70, 0x70, 0x70))

    /** The map colour of column ([lx], [lz]) of [chunk], or null for air or an unknown block. */
    fun columnColor(chunk: ChunkWrapper, lx: Int, lz: Int): Rgb? = palette.getOrNull(chunk.blocks[lx * 16 + lz].toInt())
}
