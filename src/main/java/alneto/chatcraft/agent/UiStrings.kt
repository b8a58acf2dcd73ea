package alneto.chatcraft.agent

import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap

/**
 * UI strings from the `i18n.ui` resource bundles. [t] renders them as
 * HTML-escaped text, turning `**bold**` spans into `<b>`.
 */
class UiStrings private constructor(private val bundle: ResourceBundle, val language: String) {

    /** Plain text for [key] with the `**` markers removed and no HTML escaping. */
    fun plain(key: String, vararg args: Any): String {
        val raw = try {
            bundle.getString(key)
        } catch (_: MissingResourceException) {
            // A missing key falls back to the key text itself, so the UI shows the key instead of
            // failing.
            key
        }.replace("**", "")
        // MessageFormat runs only when args are given; without args, apostrophes and braces stay
        // literal.
        return if (args.isEmpty()) raw else MessageFormat(raw, Locale.ROOT).format(args)
    }

    /** Translated, escaped message for [key]; `{0}`/`{1}` placeholders take escaped [args]. */
    fun t(key: String, vararg args: Any): String {
        val raw = try {
            bundle.getString(key)
        } catch (_: MissingResourceException) {
            key
        }
        // Escaping runs before the bold rewrite, so the inserted <b> tags are not escaped
        // themselves.
        val escaped = LocalUi.esc(raw).replace(BOLD) { "<b>${it.groupValues[1]}</b>" }
        if (args.isEmpty()) return escaped
        return MessageFormat(escaped, Locale.ROOT).format(args.map { LocalUi.esc(it.toString()) }.toTypedArray())
    }

    companion object {
        /**
         * Non-greedy: "**a** and **b**" gives two bold spans; an unpaired ** stays as text.
         */
        private val BOLD = Regex("\\*\\*(.+?)\\*\\*")

        /**
         * No fallback to the JVM default locale: a tag without a bundle of its own
         * resolves to the root bundle, so it can be detected and skipped.
         */
        private val CONTROL: ResourceBundle.Control =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)

        /**
         * A failed lookup returns from load before getOrPut stores anything, so unknown tags are
         * retried on every call.
         */
        private val cache = ConcurrentHashMap<String, UiStrings>()

        /**
         * Best-effort language selection from an HTTP `Accept-Language` header.
         * Tags are quality-ordered; each is tried in full and with its primary
         * subtag (pt-BR → pt); unknown tags fall through, ending at English.
         */
        fun forRequest(acceptLanguage: String?): UiStrings {
            val ranked = (acceptLanguage ?: "").split(',').mapNotNull { entry ->
                val tag = entry.substringBefore(';').trim()
                if (tag.isEmpty()) return@mapNotNull null
                // A missing or unparsable q counts as 1.0. For example, "fr;q=0.8, de" ranks de
                // (1.0) before fr (0.8). Equal weights keep header order.
                val q = entry.substringAfter("q=", "1").substringBefore(';').trim().toDoubleOrNull() ?: 1.0
                tag.takeIf { it != "*" }?.let { it to q }
            }.sortedByDescending { it.second }.map { it.first }
            for (tag in ranked) {
                for (candidate in listOf(tag, tag.substringBefore('-'))) {
                    // Only 2 to 8 letters, digits or hyphens reach the bundle lookup; anything
                    // else is skipped.
                    if (candidate.length !in 2..8 || !candidate.all { it.isLetterOrDigit() || it == '-' }) continue
                    load(candidate)?.let { return it }
                }
            }
            // "en" maps to the root bundle, so this must succeed as long as the root bundle
            // exists.
            return load("en")!!
        }

        private fun load(tag: String): UiStrings? {
            return cache.getOrPut(tag) {
                try {
                    if (tag.equals("en", true)) {
                        UiStrings(ResourceBundle.getBundle("i18n.ui", Locale.ROOT, CONTROL), "en")
                    } else {
                        val bundle = ResourceBundle.getBundle("i18n.ui", Locale.forLanguageTag(tag), CONTROL)
                        // The root bundle is the English fallback - a tag we can't
                        // serve with an own bundle must not be mislabeled as English.
                        if (bundle.locale == Locale.ROOT) throw MissingResourceException("", "", "")
                        UiStrings(bundle, bundle.locale.toLanguageTag())
                    }
                } catch (_: MissingResourceException) {
                    return null
                }
            }
        }
    }
}
