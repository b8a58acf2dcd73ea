// Stand-in for the phone app's Minecraft client library (not served by any registry): what the
// client needs from its host application.
package alneto.chatcraft.client

import alneto.chatcraft.models.ChatEntry
import alneto.chatcraft.models.ChatMessage
import alneto.chatcraft.util.MinecraftVersions
import com.github.steveice10.mc.common.MinecraftPacketProtocol
import java.io.InputStream
import net.kyori.adventure.text.Component

/** The host's services: assets, chat log, texts, protocol creation and diagnostics. */
interface ClientEnvironment {
    val rawResources: RawResources
    val chatLog: ChatLogStore

    fun text(key: ClientText, vararg args: Any?): String

    fun messageFormatter(version: MinecraftVersions): MessageFormatter

    /** The login protocol for [account]; may throw [alneto.chatcraft.exception.MicrosoftTokenExpired]. */
    fun createProtocol(version: MinecraftVersions, account: ClientAccount): MinecraftPacketProtocol

    fun log(tag: String, message: String)

    fun recordException(e: Throwable)

    fun setCrashKey(key: String, value: String)
}

/** The "raw" asset folder (Minecraft data files), addressed by file name or stem. */
interface RawResources {
    fun open(name: String): InputStream
}

/** Where the client keeps its chat history. */
interface ChatLogStore {
    /** Stores [entry] and returns its id. */
    suspend fun insertChatEntry(entry: ChatEntry): Long

    suspend fun addChat(message: ChatMessage)

    suspend fun deleteLogs(entry: ChatEntry)
}

/** Texts the client asks its host to word. */
enum class ClientText {
    DISCONNECTED,

    /** One argument: the cause of a failed or broken connection. */
    DISCONNECTED_REASON,
    CREDENTIALS_ERROR,
    FORGE_SERVER_REQUIRED,

    /** One argument: the reason being retried. */
    RECONNECTION_DIALOG,

    /** One argument: the health limit in hearts. */
    AFK_LOW_HEALTH_DISCONNECT,
}

/** Renders chat components as plain text. */
interface MessageFormatter {
    fun buildCleanedMessage(message: Component): String
}
