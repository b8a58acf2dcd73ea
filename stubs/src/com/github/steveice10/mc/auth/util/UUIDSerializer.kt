// Stand-in for the protocol library under the Minecraft client library (not served by any registry).
package com.github.steveice10.mc.auth.util

import java.util.UUID

object UUIDSerializer {
    /** Parses a uuid with or without dashes (Mojang's APIs use the dashless form). */
    fun fromString(str: String): UUID =
        UUID.fromString(if (str.length == 32) str.replace(Regex("(.{8})(.{4})(.{4})(.{4})(.{12})"), "$1-$2-$3-$4-$5") else str)
}
