/*
 * Signs a Microsoft account into Minecraft over blocking HTTP calls. requestDeviceCode gets a code
 * to show the user, pollForTokens waits until it is approved, and refresh renews the Microsoft
 * tokens later. minecraftLogin trades a Microsoft access token for an Xbox Live user token, then
 * an XSTS token, then a Minecraft token, and finally reads the profile; certificates then uses
 * that Minecraft token. Every request goes through send, which turns network errors, 429 and 5xx
 * into HTTP failures; each caller maps the other non-200 answers to its own AuthFailure. The only
 * shared state is one HttpClient and the optional base address.
 */
package alneto.chatcraft.auth

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import alneto.chatcraft.auth.AuthFailure.*
import alneto.chatcraft.client.ClientCertificates

/**
 * Microsoft sign-in for Minecraft: the OAuth device-code flow, then Xbox Live → XSTS → Minecraft.
 * Every call blocks; failures throw [AuthException].
 *
 * [baseUrl], when set, replaces the scheme and host of every endpoint (the paths stay), so the
 * flow can run against a stand-in service.
 */
class HttpMicrosoftAuth(
    private val clientId: String,
    baseUrl: String? = System.getenv("CHATCRAFT_MS_AUTH_URL"),
) {
    /** A device code to show the user; [deviceCode] and [intervalSec] are for polling. */
    class DeviceCode(
        val verificationUri: String, val userCode: String, val expiresInSec: Int,
        val deviceCode: String, val intervalSec: Int,
    ) {
        /**
         * Computed from the local clock when the answer is parsed: expires_in 900 gives now plus
         * 15 minutes. pollForTokens checks against this time.
         */
        val expiresAt: Instant = Instant.now().plusSeconds(expiresInSec.toLong())
    }

    /**
     * refreshToken is null when the token answer has no refresh_token field.
     */
    class MsTokens(val accessToken: String, val refreshToken: String?, val expiresAt: Instant)

    /** The Minecraft session: [uuid] in dashed form, [username] the player name. */
    class MinecraftLogin(val username: String, val uuid: String, val accessToken: String, val expiresAt: Instant)

    private val base = baseUrl?.takeIf { it.isNotBlank() }?.trimEnd('/')
    private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(15)).build()

    fun requestDeviceCode(): DeviceCode {
        // A non-200 answer here is reported as APP_REGISTRATION, carrying the OAuth error text.
        val r = post(LOGIN, "/consumers/oauth2/v2.0/devicecode", form("client_id" to clientId, "scope" to SCOPE), FORM)
        if (r.status != 200) throw AuthException(APP_REGISTRATION, oauthError(r.body))
        // expires_in is required, and its absence throws a malformed HTTP failure. interval falls
        // back to 5 seconds when it is absent.
        return DeviceCode(
            r.body.str("verification_uri"), r.body.str("user_code"), r.body.num("expires_in").toInt(),
            r.body.str("device_code"), r.body.get("interval")?.asInt ?: 5,
        )
    }

    /**
     * Polls until the user approves [code], waiting its interval between tries (longer after
     * `slow_down`). Throws CANCELLED as soon as [cancelled] turns true.
     */
    fun pollForTokens(code: DeviceCode, cancelled: () -> Boolean = { false }): MsTokens {
        // The wait in milliseconds, at least one second: intervalSec 0 gives 1000, and 5 gives
        // 5000.
        var interval = code.intervalSec.coerceAtLeast(1) * 1000L
        while (true) {
            // Sleeping in 100 ms slices means a cancel is noticed within about 100 ms rather than
            // after the full interval.
            val wakeAt = System.currentTimeMillis() + interval
            while (System.currentTimeMillis() < wakeAt) {
                if (cancelled()) throw AuthException(CANCELLED, "sign-in cancelled")
                Thread.sleep(100)
            }
            // Checked again after the wait, so a cancel during the last slice sends no further
            // request.
            if (cancelled()) throw AuthException(CANCELLED, "sign-in cancelled")
            val r = post(LOGIN, TOKEN, form(
                "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                "client_id" to clientId, "device_code" to code.deviceCode,
            ), FORM)
            if (r.status == 200) return tokens(r.body)
            // A body without an error field reads as null and falls to else, giving
            // APP_REGISTRATION. slow_down lengthens every later wait: 5000 becomes 10000 after
            // one.
            when (r.body.get("error")?.asString) {
                "authorization_pending" -> {}
                "slow_down" -> interval += 5000
                "expired_token", "bad_verification_code", "invalid_grant" ->
                    throw AuthException(DEVICE_CODE_EXPIRED, oauthError(r.body))
                "authorization_declined", "access_denied" -> throw AuthException(DEVICE_CODE_DECLINED, oauthError(r.body))
                else -> throw AuthException(APP_REGISTRATION, oauthError(r.body))
            }
            // Reached only after an authorization_pending or slow_down answer. Past expiresAt, the
            // poll ends with DEVICE_CODE_EXPIRED even if the server still says pending.
            if (Instant.now().isAfter(code.expiresAt)) throw AuthException(DEVICE_CODE_EXPIRED, "the code expired")
        }
    }

    /** New Microsoft tokens from a refresh token; a refused token throws REFRESH_REFUSED. */
    fun refresh(refreshToken: String): MsTokens {
        val r = post(LOGIN, TOKEN, form(
            "grant_type" to "refresh_token", "client_id" to clientId,
            "refresh_token" to refreshToken, "scope" to SCOPE,
        ), FORM)
        if (r.status == 200) return tokens(r.body)
        val err = r.body.get("error")?.asString
        // 5xx and 429 have already thrown HTTP in send. Any other refusal, including a 4xx with an
        // unreadable body, is REFRESH_REFUSED unless the error names the client.
        throw AuthException(if (err == "invalid_client" || err == "unauthorized_client") APP_REGISTRATION else REFRESH_REFUSED, oauthError(r.body))
    }

    /** Xbox Live, XSTS, the Minecraft login and the profile, from a Microsoft access token. */
    fun minecraftLogin(msAccessToken: String): MinecraftLogin {
        // The Microsoft access token goes in as the RPS ticket with a "d=" prefix. The answer's
        // Token field feeds the XSTS request.
        val xbl = post(XBL, "/user/authenticate", json {
            add("Properties", obj("AuthMethod" to "RPS", "SiteName" to "user.auth.xboxlive.com", "RpsTicket" to "d=$msAccessToken"))
            addProperty("RelyingParty", "http://auth.xboxlive.com"); addProperty("TokenType", "JWT")
        }, JSON)
        if (xbl.status != 200) throw xboxError(xbl, "Xbox Live")
        val xsts = post(XSTS, "/xsts/authorize", json {
            add("Properties", obj("SandboxId" to "RETAIL").apply {
                add("UserTokens", JsonArray().apply { add(xbl.body.str("Token")) })
            })
            addProperty("RelyingParty", "rp://api.minecraftservices.com/"); addProperty("TokenType", "JWT")
        }, JSON)
        if (xsts.status != 200) throw xboxError(xsts, "XSTS")
        // The user hash comes from the first xui claim. If it is missing, the call fails with a
        // malformed HTTP error.
        val uhs = xsts.body.getAsJsonObject("DisplayClaims")?.getAsJsonArray("xui")?.firstOrNull()
            ?.asJsonObject?.get("uhs")?.asString ?: throw malformed("uhs")
        val mc = post(MC, "/authentication/login_with_xbox",
            json { addProperty("identityToken", "XBL3.0 x=$uhs;${xsts.body.str("Token")}") }, JSON)
        // Every non-200 answer that send did not already turn into HTTP is treated as an
        // app-registration refusal.
        if (mc.status != 200) throw AuthException(APP_REGISTRATION, "Minecraft login refused (${mc.status}): ${mc.body}")
        val token = mc.body.str("access_token")
        val expiresAt = Instant.now().plusSeconds(mc.body.num("expires_in"))
        // A null body makes this a GET, authorised with the fresh Minecraft token.
        val p = send(MC, "/minecraft/profile", null, null, token)
        if (p.status == 404) throw AuthException(NO_MINECRAFT_PROFILE, "this account has no Minecraft: Java Edition profile")
        if (p.status != 200) throw unexpected(p, "profile")
        // The id is accepted with or without dashes. After the dashes are removed it must be
        // exactly 32 characters: "aaaaaaaabbbbccccddddeeeeeeeeeeee" becomes
        // "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee".
        val id = p.body.str("id").replace("-", "")
        if (id.length != 32) throw malformed("id")
        val uuid = "${id.substring(0, 8)}-${id.substring(8, 12)}-${id.substring(12, 16)}-${id.substring(16, 20)}-${id.substring(20)}"
        return MinecraftLogin(p.body.str("name"), uuid, token, expiresAt)
    }

    /** The profile's chat-signing certificates, or null when the service gives none. */
    fun certificates(mcAccessToken: String): ClientCertificates? {
        // An empty string body makes this a POST with no Content-Type.
        val r = send(MC, "/player/certificates", "", null, mcAccessToken)
        // Any non-200 answer, or a missing or non-object keyPair, gives null rather than an error.
        val keys = r.body.get("keyPair")?.takeIf { r.status == 200 && it.isJsonObject }?.asJsonObject ?: return null
        // A missing field throws AuthException from str, which is not a RuntimeException, so it
        // passes straight through. A bad timestamp from Instant.parse is wrapped as HTTP. A
        // missing publicKeySignatureV2 becomes an empty string.
        return try {
            ClientCertificates(
                keys.str("privateKey"), keys.str("publicKey"),
                r.body.str("publicKeySignature"), r.body.get("publicKeySignatureV2")?.asString ?: "",
                Instant.parse(r.body.str("expiresAt")), Instant.parse(r.body.str("refreshedAfter")),
            )
        } catch (e: RuntimeException) {
            throw AuthException(HTTP, "unreadable certificates", e)
        }
    }

    private class Res(val status: Int, val body: JsonObject)

    private fun post(host: String, path: String, body: String, type: String) = send(host, path, body, type, null)

    /** GET when [body] is null, else POST. Network errors, 429 and 5xx throw HTTP. */
    private fun send(host: String, path: String, body: String?, type: String?, bearer: String?): Res {
        /**
         * With a base set, only the scheme and host change: the path is appended unchanged.
         */
        val b = HttpRequest.newBuilder(URI.create((base ?: host) + path))
            .timeout(Duration.ofSeconds(30)).header("Accept", "application/json")
        bearer?.let { b.header("Authorization", "Bearer $it") }
        type?.let { b.header("Content-Type", it) }
        if (body == null) b.GET() else b.POST(HttpRequest.BodyPublishers.ofString(body))
        val r = try {
            http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            throw AuthException(HTTP, "$path: ${e.message ?: e.javaClass.simpleName}", e)
        }
        /**
         * These statuses throw before the body is read. Other 4xx answers are returned, so the
         * callers can map them.
         */
        if (r.statusCode() >= 500 || r.statusCode() == 429) throw AuthException(HTTP, "$path: server error ${r.statusCode()}")
        /**
         * A body that is not a JSON object fails the call only on 200. On any other status it is
         * replaced by an empty object, so the callers' get() calls see null.
         */
        val json = runCatching { JsonParser.parseString(r.body()).asJsonObject }.getOrNull()
        if (json == null && r.statusCode() == 200) throw malformed(path)
        return Res(r.statusCode(), json ?: JsonObject())
    }

    private fun tokens(o: JsonObject) = MsTokens(
        o.str("access_token"), o.get("refresh_token")?.asString, Instant.now().plusSeconds(o.num("expires_in")),
    )

    /**
     * Prefers error_description, then the error code, then the fixed text "refused".
     */
    private fun oauthError(o: JsonObject) = o.get("error_description")?.asString ?: o.get("error")?.asString ?: "refused"

    /** XSTS/Xbox refusals carry an XErr code saying why. */
    private fun xboxError(r: Res, what: String): AuthException {
        // With no XErr code, 400, 401 and 403 mean APP_REGISTRATION and any other status means
        // HTTP. 5xx never reaches here, because send already threw.
        val x = r.body.get("XErr")?.asLong ?: return AuthException(
            if (r.status == 400 || r.status == 401 || r.status == 403) APP_REGISTRATION else HTTP, "$what refused the sign-in (${r.status})")
        // An XErr not listed here becomes XBOX_REFUSED, with the code in the message.
        return when (x) {
            2148916233 -> AuthException(NO_XBOX_ACCOUNT, "this Microsoft account has no Xbox profile")
            2148916238 -> AuthException(UNDER_AGE, "a child account must be added to a family by an adult")
            2148916236, 2148916237 -> AuthException(UNDER_AGE, "this account needs adult verification on xbox.com")
            2148916235 -> AuthException(XBOX_REFUSED, "Xbox Live is not available in this account's country")
            else -> AuthException(XBOX_REFUSED, "$what refused the account (XErr $x)")
        }
    }

    private fun unexpected(r: Res, what: String) = AuthException(HTTP, "unexpected $what answer (${r.status})")
    private fun malformed(what: String) = AuthException(HTTP, "malformed answer: no $what")

    /**
     * Only primitives are accepted: a missing key, a JSON null, an object or an array all throw a
     * malformed HTTP failure.
     */
    private fun JsonObject.str(k: String): String = get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: throw malformed(k)
    /**
     * A missing key raises inside runCatching and becomes malformed. A numeric string such as
     * "3600" is read as a number by asLong.
     */
    private fun JsonObject.num(k: String): Long = runCatching { get(k).asLong }.getOrElse { throw malformed(k) }

    /**
     * Values are URL-encoded but keys are not: the scope becomes "XboxLive.signin+offline_access".
     */
    private fun form(vararg kv: Pair<String, String>) =
        kv.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
    private fun json(fill: JsonObject.() -> Unit) = JsonObject().apply(fill).toString()
    private fun obj(vararg kv: Pair<String, String>) = JsonObject().apply { kv.forEach { (k, v) -> addProperty(k, v) } }

    private companion object {
        const val LOGIN = "https://login.microsoftonline.com"
        const val XBL = "https://user.auth.xboxlive.com"
        const val XSTS = "https://xsts.auth.xboxlive.com"
        const val MC = "https://api.minecraftservices.com"
        const val TOKEN = "/consumers/oauth2/v2.0/token"
        /**
         * offline_access is the scope that makes the token answers include a refresh_token.
         */
        const val SCOPE = "XboxLive.signin offline_access"
        const val FORM = "application/x-www-form-urlencoded"
        const val JSON = "application/json"
    }
}
