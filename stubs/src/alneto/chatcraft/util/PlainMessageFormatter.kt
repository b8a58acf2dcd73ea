// Stand-in for the phone app's Minecraft client library (not served by any registry): plain-text
// rendering of chat components.
package alneto.chatcraft.util

import alneto.chatcraft.client.MessageFormatter
import alneto.chatcraft.client.RawResources
import com.google.gson.JsonParser
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.TranslatableComponent

/**
 * Renders components as plain text, translatable parts through the raw folder's "en_us" file (a JSON
 * object of key -> pattern with `%s` / `%1$s` arguments). A key missing there shows its fallback, or
 * the key itself; a missing file leaves every key untranslated. One file serves every [version].
 */
class PlainMessageFormatter(private val rawResources: RawResources, val version: MinecraftVersions) : MessageFormatter {
    private val translations: Map<String, String> by lazy {
        runCatching {
            rawResources.open(TRANSLATIONS).reader().use { r ->
                JsonParser.parseReader(r).asJsonObject.entrySet().associate { it.key to it.value.asString }
            }
        }.getOrDefault(emptyMap())
    }

    /** The text of [message] and its children, without legacy `§` formatting codes. */
    override fun buildCleanedMessage(message: Component): String = render(message).replace(LEGACY_CODE, "")

    private fun render(c: Component): String = buildString {
        when (c) {
            is TextComponent -> append(c.content())
            is TranslatableComponent -> append(translate(c))
        }
        c.children().forEach { append(render(it)) }
    }

    private fun translate(c: TranslatableComponent): String {
        val pattern = translations[c.key()] ?: c.fallback() ?: return c.key()
        val args = c.arguments().map { render(it.asComponent()) }
        var next = 0
        return ARG.replace(pattern) { m ->
            if (m.value == "%%") "%" else args.getOrNull(m.groupValues[1].toIntOrNull()?.minus(1) ?: next++) ?: ""
        }
    }

    private companion object {
        const val TRANSLATIONS = "en_us"
        val ARG = Regex("%(?:(\\d+)\\$)?s|%%")
        val LEGACY_CODE = Regex("§.")
    }
}
