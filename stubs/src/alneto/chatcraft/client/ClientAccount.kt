// Stand-in for the phone app's Minecraft client library (not served by any registry): the account,
// server and preference records the client is created with.
package alneto.chatcraft.client

/** The player's account; premium accounts log in with a Microsoft token. */
class ClientAccount(var username: String, var uuid: String?, val isPremium: Boolean) {
    var certificates: ClientCertificates? = null
}

/** A server entry; [version] is the protocol number. */
class ClientServer(
    val name: String,
    val host: String,
    val port: Int,
    val version: Int,
    val forge: Boolean,
    val forgeMods: Array<String>,
    val lan: Boolean,
)

/** Client behaviour settings. Delays are in seconds. */
class ClientPreferences(
    val anvilLocation: Boolean,
    /** Swing the arm every few seconds while joined. */
    val antiAfk: Boolean,
    /** Sent every [recurrentCommandsDelay] seconds while joined. */
    val recurrentCommands: Array<String>,
    /** Pause between two login commands. */
    val commandsDelay: Int,
    val recurrentCommandsDelay: Int,
    val easyMoneyMode: Boolean,
    /** Send "/spawn" right after joining, before the login commands. */
    val spawnOnJoin: Boolean,
    val onLoginCommands: List<String>,
    val displayLocation: Boolean,
    val maxReconnectAttempts: Int,
    val forgeMods: Array<String>,
    val notificationOnPrivateMessage: Boolean,
    val safeScreen: Boolean,
    /** Chunk radius asked of the server. */
    val viewDistance: Int,
    /** Respawn as soon as health drops to 0. */
    val autoRespawn: Boolean,
)

enum class ConnectionDialogState { CONNECTING, RECONNECTING, JOINED }

/** Why a disconnection is an account problem, if it is one. */
enum class PremiumError {
    PREMIUM_ERROR_NONE,

    /** The server is in online mode and the account is not a Microsoft one. */
    PREMIUM_ERROR_REQUIRES_PREMIUM,

    /** The Microsoft sign-in was refused or has expired. */
    PREMIUM_ERROR_INVALID_SESSION,
}
