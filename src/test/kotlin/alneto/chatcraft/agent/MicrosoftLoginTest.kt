/*
 * Exercises the Microsoft device-code sign-in against a local sign-in service. A login callback
 * receives the user code and answers it on the service's verification page, and the result arrives
 * through a success or a failure callback. Accounts are kept in a JSON file in a temp folder with
 * no secret store, so the test can read and rewrite that file directly. The last test runs the
 * same flow through a paired phone and the agent's ms.* messages.
 */
package alneto.chatcraft.agent

import alneto.chatcraft.auth.AuthException
import alneto.chatcraft.auth.AuthFailure
import alneto.chatcraft.auth.HttpMicrosoftAuth
import com.google.gson.Gson
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import stubs.SignInService

/** The Microsoft device-code sign-in and token renewal, against the sign-in stand-in. */
class MicrosoftLoginTest {
    private val service = SignInService(playerName = "Steve").apply { start() }
    private val file = File(Files.createTempDirectory("ms").toFile(), "ms-accounts.json")
    /**
     * With no secret store the accounts file is plain JSON, which the renewal test parses with
     * Gson.
     */
    private val accounts = MicrosoftAccounts(HttpMicrosoftAuth("client-1", service.baseUrl), file, secrets = null)

    @AfterTest fun close() = service.stop()

    /** Answers [userCode] on the verification page with [action]. */
    private fun link(userCode: String, action: String) {
        // Posts the form the verification page would send. The reply body is not needed.
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${service.baseUrl}/link"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("code=$userCode&action=$action")).build(),
            HttpResponse.BodyHandlers.discarding())
    }

    /** Starts a login and answers its code on the verification page with [action]; completes with the uuid. */
    private fun login(action: String) = CompletableFuture<String>().also { done ->
        accounts.startLogin({ code -> link(code.userCode, action) }, { uuid, _ -> done.complete(uuid) }, done::completeExceptionally)
    }

    @Test fun `an approved code stores the account, and an expired token is renewed`() {
        // Approval completes the future with the account's uuid. The stored list then pairs that
        // uuid with the service's player name.
        val uuid = login("approve").get(15, TimeUnit.SECONDS)
        assertEquals(listOf(service.uuid to "Steve"), accounts.list())
        assertTrue(accounts.has(uuid))
        // A second access returns the same token, so an unexpired token is reused and not fetched
        // again.
        val first = accounts.access(uuid).accessToken
        assertEquals(first, accounts.access(uuid).accessToken)

        // Reads the one stored account back and stores it again with mcExpiresAt 0, which marks
        // its token expired, so the next access must renew it. The renewed token is then reused in
        // turn.
        accounts.store(Gson().fromJson(file.readText(), Array<StoredMsAccount>::class.java).single().apply { mcExpiresAt = 0 })
        val renewed = accounts.access(uuid).accessToken
        assertNotEquals(first, renewed)
        assertEquals(renewed, accounts.access(uuid).accessToken)
    }

    @Test fun `a declined code fails with DEVICE_CODE_DECLINED`() {
        // The failure reaches the future as an ExecutionException whose cause is the AuthException
        // naming the reason.
        val e = assertFailsWith<ExecutionException> { login("decline").get(15, TimeUnit.SECONDS) }
        assertEquals(AuthFailure.DEVICE_CODE_DECLINED, (e.cause as AuthException).failure)
        // A declined code stores nothing.
        assertTrue(accounts.list().isEmpty())
    }

    /**
     * Each request carries a req that its replies echo, so expect picks the answer to that request
     * even when other messages arrive in between.
     */
    @Test fun `a phone signs an account in, lists it and removes it`() = AgentRig(accounts = accounts).use { rig ->
        val phone = rig.pairedPhone()
        phone.send("ms.login") { addProperty("req", "in") }
        // The phone receives the user code in ms.code, and the test approves it as the user would.
        link(phone.expect("ms.code") { it.req == "in" }.str("userCode")!!, "approve")
        assertEquals(service.uuid, phone.expect("ms.done") { it.req == "in" }.str("uuid"))
        phone.send("ms.accounts") { addProperty("req", "list") }
        assertEquals(listOf(service.uuid), phone.expect("ms.accounts") { it.req == "list" }
            .json["accounts"].asJsonArray.map { it.asJsonObject["uuid"].asString })
        // Removing an unknown uuid is answered with err and the code no_account.
        phone.send("ms.remove") { addProperty("req", "x"); addProperty("uuid", "unknown") }
        assertEquals("no_account", phone.expect("err") { it.req == "x" }.str("code"))
        phone.send("ms.remove") { addProperty("req", "rm"); addProperty("uuid", service.uuid) }
        phone.expect("ack") { it.req == "rm" }
        assertTrue(accounts.list().isEmpty())
    }
}
