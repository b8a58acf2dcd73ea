package alneto.chatcraft.agent

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.auth.util.UUIDSerializer
import com.github.steveice10.mc.common.MinecraftPacketProtocol

import java.util.logging.Level
import java.util.logging.Logger

import alneto.chatcraft.auth.AuthException
import alneto.chatcraft.auth.AuthFailure
import alneto.chatcraft.client.ChatLogStore
import alneto.chatcraft.client.ClientAccount
import alneto.chatcraft.client.ClientEnvironment
import alneto.chatcraft.client.ClientText
import alneto.chatcraft.client.MessageFormatter
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.exception.MicrosoftTokenExpired
import alneto.chatcraft.models.ChatEntry
import alneto.chatcraft.models.ChatMessage
import alneto.chatcraft.util.MinecraftVersions
import alneto.chatcraft.util.PlainMessageFormatter

/**
 * [ClientEnvironment] for the server-side agent: the client library runs headless here, so texts are
 * plain English, nothing is persisted to a chat log, and Microsoft-account access comes from the
 * agent's own account store ([MicrosoftAccounts]).
 */
class AgentClientEnvironment(
    override val rawResources: RawResources,
    private val accounts: MicrosoftAccounts? = null,
) : ClientEnvironment {
    private val logger = Logger.getLogger("chatcraft-agent")

    /**
     * Nothing is persisted here. Every insert reports the same id 1, so callers can't use the
     * returned id to tell entries apart.
     */
    override val chatLog: ChatLogStore = object : ChatLogStore {
        override suspend fun insertChatEntry(entry: ChatEntry) = 1L
        override suspend fun addChat(message: ChatMessage) {}
        override suspend fun deleteLogs(entry: ChatEntry) {}
    }

    /**
     * The when is exhaustive over ClientText, so a new key fails to compile until it gets a text
     * here. A missing argument prints as "null".
     */
    override fun text(key: ClientText, vararg args: Any?): String = when (key) {
        ClientText.DISCONNECTED -> "Disconnected"
        ClientText.DISCONNECTED_REASON -> "Connection failed: ${args.getOrNull(0)}"
        ClientText.CREDENTIALS_ERROR -> "Invalid credentials"
        ClientText.FORGE_SERVER_REQUIRED -> "This server requires Forge"
        ClientText.RECONNECTION_DIALOG -> "Reconnecting: ${args.getOrNull(0)}"
        ClientText.AFK_LOW_HEALTH_DISCONNECT -> "Disconnected: your health dropped below ${args.getOrNull(0)} hearts."
    }

    override fun messageFormatter(version: MinecraftVersions): MessageFormatter =
        PlainMessageFormatter(rawResources, version)

    /**
     * Offline accounts get an unauthenticated protocol. Premium accounts are resolved through the
     * agent's account store; when there is no store or no uuid, or the stored grant is rejected,
     * [MicrosoftTokenExpired] is thrown. HTTP failures are rethrown unchanged.
     */
    override fun createProtocol(version: MinecraftVersions, account: ClientAccount): MinecraftPacketProtocol {
        // Offline accounts never touch the account store, so they work even when accounts is null.
        if (!account.isPremium) return version.createProtocol(account.username)
        return if (accounts != null && account.uuid != null) {
            val access = try {
                accounts.access(account.uuid!!)
            } catch (e: AuthException) {
                // An HTTP failure is transient, so do not wipe the stored grant by re-authorising.
                if (e.failure == AuthFailure.HTTP) throw e
                // Any other auth failure is a rejected grant, reported as an expired token with
                // the cause attached.
                throw MicrosoftTokenExpired(e)
            }
            // The account is overwritten with what the store returned, so the name and uuid used
            // later match the granted profile.
            account.username = access.username
            account.uuid = access.uuid
            account.certificates = access.certificates
            version.createProtocol(GameProfile(UUIDSerializer.fromString(access.uuid), access.username), access.accessToken)
        } else {
            // A premium account without a store or uuid can't be resolved, so it is reported as an
            // expired token with no cause.
            throw MicrosoftTokenExpired(null)
        }
    }

    /**
     * Logged at FINE, so these lines show only when the logger is set to FINE or lower.
     */
    override fun log(tag: String, message: String) = logger.fine("$tag: $message")

    override fun recordException(e: Throwable) = logger.log(Level.WARNING, "client exception", e)

    override fun setCrashKey(key: String, value: String) {}

    companion object {
        /**
         * This matches the prefix of the DISCONNECTED_REASON text above. Keep the two in step.
         */
        const val CONNECTION_FAILED = "Connection failed: "
    }
}
