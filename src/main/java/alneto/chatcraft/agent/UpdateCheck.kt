package alneto.chatcraft.agent

import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Looks once for a newer release in a small JSON feed, `{"version": "...", "url": "..."}`.
 * CHATCRAFT_UPDATE_URL overrides the feed's address.
 */
class UpdateCheck(
    private val version: String,
    private val feedUrl: String = System.getenv("CHATCRAFT_UPDATE_URL") ?: DEFAULT_URL,
) {
    /** A newer release: its version and the page to get it from. */
    class Update(val version: String, val url: String)

    /** The newer release the feed names, or null (none found yet, none newer, or the check failed). */
    @Volatile
    var available: Update? = null
        private set

    /** Fetches the feed on a daemon thread, so it neither blocks the caller nor keeps the JVM alive. */
    fun start() {
        Thread({
            try {
                val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                val req = HttpRequest.newBuilder(URI.create(feedUrl)).timeout(Duration.ofSeconds(20)).build()
                val res = http.send(req, HttpResponse.BodyHandlers.ofString())
                if (res.statusCode() == 200) {
                    val o = JsonParser.parseString(res.body()).asJsonObject
                    val latest = o["version"].asString
                    if (isNewer(latest, version)) available = Update(latest, o["url"].asString)
                }
            } catch (_: Exception) {
                // No network, no feed or a bad one: no banner.
            }
        }, "update-check").apply { isDaemon = true }.start()
    }

    companion object {
        const val DEFAULT_URL = "https://hub.example/agent/latest.json"

        /** Dotted numbers compared as numbers, a missing part counting as 0: 1.10 is newer than 1.9. */
        fun isNewer(candidate: String, current: String): Boolean {
            val a = candidate.split('.').map { it.trim().toIntOrNull() ?: 0 }
            val b = current.split('.').map { it.trim().toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }
    }
}
