// Stand-in for the phone app's Minecraft client library (not served by any registry): client
// event data.
package alneto.chatcraft.data.event

import alneto.chatcraft.client.PremiumError
import net.kyori.adventure.text.Component

/** Why and how the connection ended; [reason] builds the text shown to the player. */
class DisconnectEvent(
    val reason: () -> Component,
    val cause: DisconnectCause,
    private val premiumError: PremiumError = PremiumError.PREMIUM_ERROR_NONE,
) {
    fun isPremiumError(): PremiumError = premiumError
}

enum class DisconnectCause {
    /** Refused, failed or broken connection. */
    NETWORK,
    KICKED,

    /** Kicked because the same name logged in elsewhere. */
    DUPLICATE_LOGIN,

    /** Account problem; see [DisconnectEvent.isPremiumError]. */
    PREMIUM,
    ;

    companion object {
        /** True for Minecraft's duplicate-login kick, rendered or as its bare translation key. */
        fun isDuplicateLogin(text: String): Boolean =
            text.contains("logged in from another location", ignoreCase = true) ||
                text.contains("multiplayer.disconnect.duplicate_login")
    }
}

/** Player position; yaw 0 faces +z. */
data class Position(val x: Double, val y: Double, val z: Double, val yaw: Float, val pitch: Float)
