/*
 * Serves a fixed latest.json naming version 1.10.0 from a local HTTP server and runs update checks
 * for an older, an equal and a newer current version. Only the older one should be offered the
 * url, and the test also checks isNewer directly.
 */
package alneto.chatcraft.agent

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The update check against a local feed. */
class UpdateCheckTest {
    @Test fun `only a newer feed version is offered, compared number by number`() {
        val feed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/latest.json") { ex ->
                val body = """{"version":"1.10.0","url":"https://dl.example/agent"}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val url = "http://127.0.0.1:${feed.address.port}/latest.json"
            val checks = listOf("1.9.3", "1.10.0", "1.10.1").map { UpdateCheck(it, url).apply { start() } }
            // Each check runs on a thread named update-check; joining them, up to 10 s each, waits
            // for their results.
            Thread.getAllStackTraces().keys.filter { it.name == "update-check" }.forEach { it.join(10_000) }
            assertEquals("https://dl.example/agent", checks[0].available?.url)
            assertNull(checks[1].available)
            assertNull(checks[2].available)
            // Parts compare as numbers, so 10 beats 9, and 2.0 and 2 count as equal.
            assertTrue(UpdateCheck.isNewer("1.10", "1.9"))
            assertFalse(UpdateCheck.isNewer("2.0", "2"))
        } finally {
            feed.stop(0)
        }
    }
}
