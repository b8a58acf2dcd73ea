package alneto.chatcraft.remote

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The map around the player: the centre chunk and, per loaded chunk (x, z), 256 packed 0xRRGGBB
 * colours indexed `lx * 16 + lz` (-1 where there is none).
 */
class MapSnapshot(val cx: Int, val cz: Int, val tiles: Map<Pair<Int, Int>, IntArray>) {
    /** `{"cx":..,"cz":..,"tiles":[{"x":..,"z":..,"c":[256 ints]},...]}` */
    fun toJson() = JsonObject().apply {
        addProperty("cx", cx); addProperty("cz", cz)
        add("tiles", JsonArray().apply {
            for ((k, colours) in tiles) add(JsonObject().apply {
                addProperty("x", k.first); addProperty("z", k.second)
                add("c", JsonArray(colours.size).apply { colours.forEach { add(it) } })
            })
        })
    }
}
