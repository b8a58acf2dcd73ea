// Stand-in for the phone app's Minecraft client library (not served by any registry): the
// supported versions and protocol helpers.
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.common.MinecraftPacketProtocol

enum class MinecraftVersions(val versionName: String, val protocol: Int) {
    V1_8_9("1.8.9", 47),
    V1_12_2("1.12.2", 340),
    V1_16_5("1.16.5", 754),
    V1_18_2("1.18.2", 758),
    V1_19_4("1.19.4", 762),
    V1_20_1("1.20.1", 763),
    V1_20_2("1.20.2", 764),
    V1_20_4("1.20.4", 765),
    V1_20_6("1.20.6", 766),
    V1_21_1("1.21.1", 767),
    V1_21_3("1.21.3", 768),
    V1_21_4("1.21.4", 769),
    V1_21_8("1.21.8", 772),
    ;

    /** Offline (cracked) login under [username]. */
    fun createProtocol(username: String) = MinecraftPacketProtocol(username)

    /** Premium login with a Minecraft access token. */
    fun createProtocol(profile: GameProfile, accessToken: String) = MinecraftPacketProtocol(profile, accessToken)
}

object ProtocolUtils {
    /** Packs chunk coordinates into one map key: x in the high 32 bits, z in the low. */
    fun chunkCoordToLong(x: Int, z: Int): Long = (x.toLong() shl 32) or (z.toLong() and 0xFFFFFFFFL)

    /** The version with protocol number [code], or null. */
    fun versionCodeToVersion(code: Int): MinecraftVersions? = MinecraftVersions.entries.firstOrNull { it.protocol == code }

    /** The version named [name] (e.g. "1.20.4"), or with a protocol number written as text; else null. */
    fun versionNameToVersion(name: String): MinecraftVersions? =
        MinecraftVersions.entries.firstOrNull { it.versionName == name.trim() } ?: name.trim().toIntOrNull()?.let(::versionCodeToVersion)
}
