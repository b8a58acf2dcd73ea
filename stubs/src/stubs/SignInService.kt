// Stand-in for the Microsoft / Xbox Live / Minecraft sign-in services (login.microsoftonline.com,
// user.auth.xboxlive.com, xsts.auth.xboxlive.com, api.minecraftservices.com): the endpoints
// HttpMicrosoftAuth calls, under one base URL, for one player, plus a page that approves codes.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Signs [playerName] in. Device codes poll every second and live [codeLifetimeSec]; they are
 * approved or declined at [baseUrl]`/link` (a form POST of `code` and `action`=approve|decline).
 * Every token is random and checked on later calls; a refresh token is single-use and renews
 * the pair. Certificates come from a player key pair signed by the service's own key.
 */
class SignInService(port: Int = 0, val playerName: String, private val codeLifetimeSec: Int = 120) {
    /**
     * Serves plain HTTP on the loopback address only, whereas the real sign-in endpoints are HTTPS
     * hosts.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    /** The player's uuid, dashed. */
    val uuid: String = UUID.randomUUID().toString()

    private class Code(val user: String, val expiresAt: Long) { @Volatile var state = "pending" }
    private val codes = ConcurrentHashMap<String, Code>()            // by device code
    private val tokens = ConcurrentHashMap<String, String>()         // token -> kind
    private val uhs = token()
    private val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
    private val playerKeys = rsa.generateKeyPair()
    private val serviceKeys = rsa.generateKeyPair()

    private class Reply(val status: Int, val body: String = "", val type: String = "application/json")

    fun start() = server.apply { createContext("/", ::handle) }.start()
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) = ex.use {
        val r = try { route(ex, ex.requestBody.readBytes().toString(Charsets.UTF_8)) } catch (e: Exception) { Reply(400, json("error" to "bad_request")) }
        val bytes = r.body.toByteArray()
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange, body: String): Reply {
        val post = ex.requestMethod == "POST"
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        // Routing goes by path alone, so apart from /link and /player/certificates a GET reaches
        // the same handler as a POST, whereas the real OAuth and Xbox endpoints take POST
        // requests.
        return when (ex.requestURI.path) {
            "/link" -> if (post) decide(form(body)) else page("Sign in as $playerName", FORM)
            "/consumers/oauth2/v2.0/devicecode" -> deviceCode(form(body))
            "/consumers/oauth2/v2.0/token" -> token(form(body))
            "/user/authenticate" -> {
                val t = JsonParser.parseString(body).asJsonObject.getAsJsonObject("Properties")["RpsTicket"].asString
                if (tokens[t.removePrefix("d=")] == "ms") Reply(200, xbox("xbl")) else Reply(401)
            }
            "/xsts/authorize" -> {
                val t = JsonParser.parseString(body).asJsonObject.getAsJsonObject("Properties")["UserTokens"].asJsonArray[0].asString
                if (tokens[t] == "xbl") Reply(200, xbox("xsts")) else Reply(401)
            }
            "/authentication/login_with_xbox" -> {
                val id = JsonParser.parseString(body).asJsonObject["identityToken"].asString.split(";", limit = 2)
                if (id[0] != "XBL3.0 x=$uhs" || tokens[id.getOrNull(1)] != "xsts") Reply(401, json("error" to "UnauthorizedOperationException"))
                else Reply(200, JsonObject().apply {
                    addProperty("username", UUID.randomUUID().toString()); addProperty("access_token", token("mc"))
                    addProperty("token_type", "Bearer"); addProperty("expires_in", 86400)
                }.toString())
            }
            "/minecraft/profile" -> if (tokens[bearer] != "mc") Reply(401)
                else Reply(200, json("id" to uuid.replace("-", ""), "name" to playerName))
            "/player/certificates" -> if (post && tokens[bearer] == "mc") Reply(200, certificates()) else Reply(401)
            else -> Reply(404, json("error" to "not_found"))
        }
    }

    private fun deviceCode(f: Map<String, String>): Reply {
        // Any non-blank client_id is accepted and the scope is never read, unlike Microsoft, which
        // rejects an application id that is not registered.
        if (f["client_id"].isNullOrBlank()) return Reply(400, json("error" to "invalid_client", "error_description" to "no client_id"))
        val user = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ"[random.nextInt(20)] }.joinToString("")
        val device = token()
        codes[device] = Code(user, System.currentTimeMillis() + codeLifetimeSec * 1000L)
        return Reply(200, JsonObject().apply {
            addProperty("device_code", device); addProperty("user_code", user)
            addProperty("verification_uri", "$baseUrl/link"); addProperty("expires_in", codeLifetimeSec)
            addProperty("interval", 1); addProperty("message", "Open $baseUrl/link and enter $user")
        }.toString())
    }

    private fun token(f: Map<String, String>): Reply {
        fun err(e: String) = Reply(400, json("error" to e, "error_description" to e))
        when (f["grant_type"]) {
            "refresh_token" -> if (!tokens.remove(f["refresh_token"] ?: "", "refresh")) return err("invalid_grant")
            "urn:ietf:params:oauth:grant-type:device_code" -> {
                val c = codes[f["device_code"] ?: ""] ?: return err("bad_verification_code")
                if (System.currentTimeMillis() > c.expiresAt) return err("expired_token").also { codes.remove(f["device_code"]) }
                when (c.state) {
                    "pending" -> return err("authorization_pending")
                    "declined" -> return err("authorization_declined").also { codes.remove(f["device_code"]) }
                }
                codes.remove(f["device_code"])
            }
            else -> return err("unsupported_grant_type")
        }
        return Reply(200, JsonObject().apply {
            addProperty("token_type", "Bearer"); addProperty("scope", "XboxLive.signin offline_access")
            // Tokens here are only looked up by kind and never lapse despite the reported
            // expires_in, unlike real tokens, which stop working once they expire.
            addProperty("expires_in", 3600); addProperty("access_token", token("ms")); addProperty("refresh_token", token("refresh"))
        }.toString())
    }

    /** The verification page's form: 200 when the code was pending, 404 when unknown or expired. */
    private fun decide(f: Map<String, String>): Reply {
        val action = f["action"]?.takeIf { it == "approve" || it == "decline" } ?: return page("Choose approve or decline", FORM, 400)
        val code = f["code"].orEmpty().trim().uppercase().replace("-", "")
        val c = codes.values.find { it.user == code && it.state == "pending" && System.currentTimeMillis() <= it.expiresAt }
            ?: return page("Unknown or expired code", FORM, 404)
        // Approving needs no account sign-in or password, unlike Microsoft's verification page,
        // which signs the user in before a code is approved.
        c.state = if (action == "approve") "approved" else "declined"
        return page(if (action == "approve") "Signed in as $playerName. You can close this page." else "Sign-in declined.", "")
    }

    private fun xbox(kind: String) = JsonObject().apply {
        addProperty("IssueInstant", Instant.now().toString()); addProperty("NotAfter", Instant.now().plus(Duration.ofHours(16)).toString())
        addProperty("Token", token(kind))
        add("DisplayClaims", JsonObject().apply { add("xui", JsonArray().apply { add(JsonObject().apply { addProperty("uhs", uhs) }) }) })
    }.toString()

    /** Mojang-style certificates: PEM keys (PKCS#8 / X.509 inside) and SHA1withRSA signatures by the service key. */
    private fun certificates(): String {
        val expires = Instant.now().plus(Duration.ofHours(48))
        val pub = playerKeys.public.encoded
        val u = UUID.fromString(uuid)
        fun sign(data: ByteArray) = Signature.getInstance("SHA1withRSA").run {
            initSign(serviceKeys.private); update(data); Base64.getEncoder().encodeToString(sign())
        }
        val publicPem = pem("RSA PUBLIC KEY", pub)
        return JsonObject().apply {
            add("keyPair", JsonObject().apply {
                addProperty("privateKey", pem("RSA PRIVATE KEY", playerKeys.private.encoded)); addProperty("publicKey", publicPem)
            })
            addProperty("publicKeySignature", sign((expires.toEpochMilli().toString() + publicPem).toByteArray()))
            addProperty("publicKeySignatureV2", sign(ByteBuffer.allocate(24 + pub.size).putLong(u.mostSignificantBits)
                .putLong(u.leastSignificantBits).putLong(expires.toEpochMilli()).put(pub).array()))
            addProperty("expiresAt", expires.toString())
            addProperty("refreshedAfter", Instant.now().plus(Duration.ofHours(40)).toString())
        }.toString()
    }

    private fun token(kind: String) = token().also { tokens[it] = kind }
    private fun token() = ByteArray(24).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)

    private fun pem(type: String, der: ByteArray) =
        "-----BEGIN $type-----\n${Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)}\n-----END $type-----\n"

    private fun page(text: String, form: String, status: Int = 200) = Reply(status,
        "<!doctype html><html><head><title>Sign in</title></head><body><h1>${text.replace("<", "&lt;")}</h1>$form</body></html>",
        "text/html; charset=utf-8")

    private fun form(body: String) = body.split("&").filter { "=" in it }.associate {
        val (k, v) = it.split("=", limit = 2)
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

    private fun json(vararg kv: Pair<String, String>) = JsonObject().apply { kv.forEach { (k, v) -> addProperty(k, v) } }.toString()

    private companion object {
        val random = SecureRandom()
        const val FORM = "<form method=post action=/link><input name=code placeholder=Code autofocus> " +
            "<button name=action value=approve>Approve</button> <button name=action value=decline>Decline</button></form>"
    }
}

/** `port playerName`: serves until killed. */
fun main(args: Array<String>) {
    val s = SignInService(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1) ?: "Steve")
    s.start()
    println("Sign-in service for ${s.playerName} at ${s.baseUrl} (CHATCRAFT_MS_AUTH_URL); approve codes at ${s.baseUrl}/link")
}
