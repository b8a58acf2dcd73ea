// Stand-in for the protocol library under the Minecraft client library (not served by any registry).
package com.github.steveice10.mc.common

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer

/** The component JSON serializer the protocol uses: adventure's Gson one. */
object DefaultComponentSerializer {
    fun get(): GsonComponentSerializer = GsonComponentSerializer.gson()
}
