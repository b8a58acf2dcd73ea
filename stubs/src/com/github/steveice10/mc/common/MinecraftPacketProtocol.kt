// Stand-in for the protocol library under the Minecraft client library (not served by any registry).
package com.github.steveice10.mc.common

import com.github.steveice10.mc.auth.data.GameProfile
import java.util.UUID

/** How to log in: a [profile], plus the Minecraft [accessToken] of a premium account. */
class MinecraftPacketProtocol(val profile: GameProfile, val accessToken: String? = null) {
    /** Offline login; the profile gets Minecraft's name-derived offline uuid. */
    constructor(username: String) :
        this(GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:$username".toByteArray()), username))
}
