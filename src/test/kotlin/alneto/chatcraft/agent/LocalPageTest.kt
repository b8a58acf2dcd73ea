/*
 * Serves the agent's local page on loopback and drives it with hand-built HTTP/1.1 requests, so
 * the Host, Origin and Cookie headers can be set to anything. Each test builds a rig, an
 * AgentPanel over the rig's pairings, devices, sessions and relay state, and a LocalUi serving
 * that panel. The UI is stopped before the rig. The first test follows the launch URL to its
 * cookie, pairs through the page's code and checks what is refused. The second checks the handoff
 * from a second start to the running page.
 */
package alneto.chatcraft.agent

import com.google.gson.JsonArray
import java.io.File
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The local page (LocalUi and AgentPanel wired as Main wires them), over raw HTTP so the Host can be forged. */
class LocalPageTest {
    private val rig = AgentRig()
    /**
     * Volatile because the showWindow callback may run on a thread other than the test's.
     */
    @Volatile private var shown = false
    /**
     * The session list is built on the rig's loop, and the page request waits at most two seconds
     * for it. The spawn function never yields a process.
     */
    private val panel = AgentPanel(
        "rig", "1.0.0", "ws://127.0.0.1:${rig.relay.port}", rig.identity.slot, rig.pairings, rig.devices,
        sessionList = {
            val answer = CompletableFuture<JsonArray>()
            rig.loop.post { answer.complete(rig.manager.summary()) }
            answer.get(2, TimeUnit.SECONDS)
        },
        relayOnline = { rig.client.isClaimed },
        keepAwake = KeepAwake(File(rig.dir, "settings.json"), spawn = { null }),
    )
    /**
     * Port 0 lets the system choose a free port, which is read back through ui.port.
     */
    private val ui = LocalUi("127.0.0.1", 0, panel, showWindow = { shown = true }).apply { start() }

    @AfterTest fun close() { ui.stop(); rig.close() }

    /**
     * The request is written by hand with Connection: close, so readBytes returns the whole
     * response once the server closes the socket.
     */
    private fun http(
        method: String, path: String, cookie: String? = null, host: String = "127.0.0.1:${ui.port}",
        origin: String? = null, body: String = "",
    ): String = Socket("127.0.0.1", ui.port).use { s ->
        val head = listOfNotNull("$method $path HTTP/1.1", "Host: $host", cookie?.let { "Cookie: $it" },
            origin?.let { "Origin: $it" }, "Content-Type: application/x-www-form-urlencoded",
            "Content-Length: ${body.length}", "Connection: close")
        s.getOutputStream().write((head.joinToString("\r\n", postfix = "\r\n\r\n") + body).toByteArray())
        s.getInputStream().readBytes().toString(Charsets.UTF_8)
    }

    /**
     * The three digits after "HTTP/1.1 ": for "HTTP/1.1 303 See Other" this gives 303.
     */
    private val String.status get() = substring(9, 12).toInt()

    /** The code of the pairing link a page shows. */
    private fun linkCode(page: String) = Regex("&amp;k=([\\w-]+)").find(page)!!.groupValues[1]

    @Test fun `the launch URL sets the cookie, the page lists phones and sessions, and foreign requests are refused`() {
        // An active code exists before the page first loads, as at a normal start.
        rig.pairings.create()   // the link Main prints at start, left unused
        val launch = http("GET", ui.launchUrl().substringAfter(":${ui.port}"))
        assertEquals(303, launch.status)
        // Multiline and case-insensitive, so the header matches on any line of the response, in
        // any letter case.
        val cookie = Regex("^Set-Cookie: (cc_ui=[^;]+);", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
            .find(launch)!!.groupValues[1]
        assertEquals("cc_ui=${ui.token}", cookie)
        val code = linkCode(http("GET", "/", cookie))
        // Reloading the page must show the same, still active code.
        assertEquals(code, linkCode(http("GET", "/", cookie)))
        val phone = rig.pairedPhone(code)
        val id = phone.paired!!.str("deviceId")!!
        rig.joinedSession(phone)
        val page = http("GET", "/", cookie)
        assertEquals(200, page.status)
        assertTrue("value=\"$id\"" in page && "127.0.0.1:${rig.mc.port}" in page && ">JOINED<" in page, page)
        // Pairing consumed that code, so the page now shows another one.
        assertNotEquals(code, linkCode(page))

        // A forged Host, a missing cookie and a foreign Origin are each refused with 403. The
        // refused removal leaves the phone in the table.
        assertEquals(403, http("GET", "/", cookie, host = "evil.example:${ui.port}").status)
        assertEquals(403, http("GET", "/").status)
        assertEquals(403, http("POST", "/remove", cookie, origin = "http://evil.example", body = "id=$id").status)
        assertEquals(1, rig.devices.list().size)
        // With the page's own origin the removal goes through and answers with a redirect.
        assertEquals(303, http("POST", "/remove", cookie, origin = "http://127.0.0.1:${ui.port}", body = "id=$id").status)
        assertTrue(rig.devices.list().isEmpty())
    }

    /**
     * While this test holds the instance lock, a second acquire returns null. The second start
     * then reads the published launch URL and asks the running page to show its window, which sets
     * shown.
     */
    @Test fun `a second start finds the running agent's page and shows its window`() {
        val first = SingleInstance.acquire(rig.dir)!!
        try {
            first.publishPageUrl(ui.launchUrl())
            assertNull(SingleInstance.acquire(rig.dir))
            assertEquals(ui.launchUrl(), SingleInstance.runningPageUrl(rig.dir))
            assertTrue(SingleInstance.showRunning(ui.launchUrl()))
            assertTrue(shown)
        } finally {
            // Released even when an assertion fails, so the lock does not outlive the test.
            first.release()
        }
    }
}
