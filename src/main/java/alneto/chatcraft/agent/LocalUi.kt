package alneto.chatcraft.agent

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The host's local UI: an in-process HTTP server that only answers loopback Host names, protected by a
 * per-session token (compared in constant time) that is set as an HttpOnly cookie on first load and
 * required thereafter (Origin-checked POSTs for the mutating forms). Everything is server-rendered
 * HTML — there is no JavaScript and no external asset, hence the strict CSP it sends (`default-src 'none'`).
 *
 * There is deliberately no WebSocket, no server-to-browser push and no `window.onmessage` trust hop:
 * the auto-refresh is a plain meta-refresh, and the form posts call [AgentPanel] in process.
 * The session cookie is `SameSite=Strict`.
 */
class LocalUi(
    host: String,
    port: Int,
    private val panel: AgentPanel,
    val token: String = newToken(),
    /** Raises the local window when a second launch asks for it. */
    private val showWindow: (() -> Unit)? = null,
) {

    private val server: HttpServer = HttpServer.create(InetSocketAddress(host, port), 0).apply {
        // Daemon threads keep the server from holding the JVM open. At most two requests are
        // handled at once.
        executor = Executors.newFixedThreadPool(2) { r -> Thread(r, "agent-ui").apply { isDaemon = true } }
        // The exchange is closed in every case. An exception thrown by a handler becomes a 500.
        createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { send(ex, 500, "Something went wrong.") } finally { ex.close() } }
    }

    /**
     * This reads the bound address, so a port of 0 resolves to the real ephemeral port. The
     * Host/Origin allow-lists and launchUrl depend on it.
     */
    val port: Int get() = server.address.port

    fun start() = server.start()
    /**
     * A delay of 0 stops at once without waiting for exchanges still in progress; the worker
     * threads then end too.
     */
    fun stop() { server.stop(0); (server.executor as ExecutorService).shutdown() }

    /** The URL to open to claim this console; the token arrives in the query so the server can set the cookie and redirect clean. */
    fun launchUrl(): String = "http://127.0.0.1:$port/?t=$token"

    // ---------------------------------------------------------------- Routing

    private fun handle(ex: HttpExchange) {
        // DNS-rebinding defence: a rebound name carries a foreign `Host` header, so refuse any host we didn't serve.
        val hostHeader = ex.requestHeaders.getFirst("Host")?.lowercase() ?: ""
        // The Host header must include this exact port. A missing header becomes "" and is
        // refused.
        val allowedHosts = setOf("127.0.0.1:$port", "localhost:$port", "[::1]:$port")
        if (hostHeader !in allowedHosts) {
            return send(ex, 403, "Forbidden")
        }

        val path = ex.requestURI.path
        val q = parseQuery(ex.requestURI.rawQuery)
        // A missing cookie yields null, which counts as not authenticated.
        val authed = cookie(ex, COOKIE)?.let { constantTimeEquals(it, token) } == true

        // Launch: GET /?t=<token> sets the cookie and redirects, so the token leaves the URL and
        // (SameSite=Strict; HttpOnly) can't be exfiltrated by an injected script later.
        if (ex.requestMethod == "GET" && path == "/" && q["t"]?.let { constantTimeEquals(it, token) } == true) {
            // The cookie holds the token itself. Path=/ lets every route see it.
            ex.responseHeaders.add("Set-Cookie", "$COOKIE=$token; Path=/; HttpOnly; SameSite=Strict")
            ex.responseHeaders.add("Location", "/")
            // The 303 makes the browser re-request "/" without the query string, so the token
            // drops out of the address bar and history entry.
            return send(ex, 303, "")
        }

        // A second launch: `GET /show?t=<token>` raises the already-open window instead of replacing it.
        // It checks the same constant-time token as the launch URL but needs no session cookie (it answers
        // before the `authed` gate).
        if (ex.requestMethod == "GET" && path == "/show" && q["t"]?.let { constantTimeEquals(it, token) } == true) {
            // A 404 without a window callback lets a second launch tell that nothing was raised.
            // 204 carries no body.
            if (showWindow == null) send(ex, 404, "") else { showWindow.invoke(); send(ex, 204, "") }
            return
        }

        // Everything below needs the session cookie. Only the launch and `/show` routes are
        // answered without it.
        if (!authed) {
            val ui = UiStrings.forRequest(ex.requestHeaders.getFirst("Accept-Language"))
            return send(ex, 403, ui.t("error.forbidden"))
        }

        if (ex.requestMethod == "GET" && path == "/") {
            page(ex)
        } else if (ex.requestMethod == "POST" && path in setOf("/pair", "/remove")) {
            // CSRF / cross-site-POST defence: if a POST carries an `Origin`, it must be one of ours (a plain
            // <form> from a webpage would carry the user's cookie but a foreign Origin).
            ex.requestHeaders.getFirst("Origin")?.let { origin ->
                val ok = origin.lowercase() in setOf("http://127.0.0.1:$port", "http://localhost:$port", "http://[::1]:$port")
                if (!ok) return send(ex, 403, "Forbidden")
            }
            // Only the first 4096 bytes of the form are read; anything longer is cut off and
            // decoded as far as it goes. `/pair` reads the body too, though it uses none of it.
            val form = parseQuery(String(ex.requestBody.readNBytes(4096), Charsets.UTF_8))
            when (path) {
                "/pair" -> panel.newPairing()
                else -> form["id"]?.let { panel.removePhone(it) }
            }
            // Post/Redirect/Get: the browser lands on GET "/", so the 10-second refresh re-fetches
            // the page and never resubmits the form.
            ex.responseHeaders.add("Location", "/")
            send(ex, 303, "")
        } else send(ex, 404, UiStrings.forRequest(ex.requestHeaders.getFirst("Accept-Language")).t("error.notfound"))
    }

    // ---------------------------------------------------------------- Page

    private fun page(ex: HttpExchange) {
        val ui = UiStrings.forRequest(ex.requestHeaders.getFirst("Accept-Language"))
        val phones = panel.phones()
        val link = panel.pairingLink()
        val online = panel.online
        val name = panel.agentName
        val version = panel.version

        val h = StringBuilder(4096)
        h.append("<!doctype html><html lang=\"").append(esc(ui.language)).append("\"><head><meta charset=\"utf-8\">")
        h.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
        // With no script allowed by the CSP, relay status, phones and sessions are kept current by
        // reloading every 10 seconds.
        h.append("<meta http-equiv=\"refresh\" content=\"10\">")
        h.append("<title>").append(ui.t("page.title", name)).append("</title><style>")
        h.append("body{margin:0;font-family:system-ui,sans-serif;background:#101612;color:#fff;display:flex;justify-content:center;line-height:1.5}")
        h.append("main{max-width:36em;width:100%;padding:1.5em 1em 3em}h1{font-size:1.5em;margin:.2em 0}h2{font-size:1.1em;color:#81c784;margin:1.6em 0 .5em}")
        h.append(".card{background:#1b261c;border-radius:12px;padding:1em 1.2em;margin:.6em 0}.qr{background:#fff;border-radius:8px;padding:12px;display:inline-block;line-height:0}")
        h.append("code{word-break:break-all;color:#d0d5d0;font-size:.85em}table{width:100%;border-collapse:collapse}td{padding:.35em 0;border-bottom:1px solid #2c3a2d}")
        h.append("a.get{display:inline-block;margin:.2em .5em .2em 0;padding:.5em .9em;border-radius:8px;background:#4caf50;color:#fff;text-decoration:none;font-weight:600}summary{cursor:pointer}details p{margin:.6em 0}")
        h.append("button{background:#2c3a2d;color:#fff;border:0;border-radius:8px;padding:.5em .9em;font-size:.95em;cursor:pointer}.ok{color:#81c784}.bad{color:#ff8a80}.muted{color:#9aa59a;font-size:.9em}")
        h.append("</style></head><body><main><h1>").append(ui.t("page.title", name)).append("</h1>")
        h.append("<div class=\"muted\">").append(ui.t("header.version", version)).append(" &middot; ").append(ui.t("header.relay")).append(" ")
        h.append(if (online) "<span class=\"ok\">" + ui.t("relay.connected") + "</span>" else "<span class=\"bad\">" + ui.t("relay.disconnected") + "</span>")
        h.append("</div>")

        // Update banner — only rendered when an update is available.
        panel.update?.let { u ->
            h.append("<div class=\"card\"><b>").append(ui.t("update.available", u.version)).append("</b> ")
                .append("<a class=\"get\" href=\"").append(esc(u.url)).append("\">").append(ui.t("update.get")).append("</a></div>")
        }

        // About / getting-started (collapsed once paired).
        h.append("<details class=\"card\"").append(if (phones.isEmpty()) " open" else "").append("><summary><b>")
            .append(ui.t("about.summary")).append("</b></summary>")
        h.append("<p>").append(ui.t("about.p1")).append("</p>")
        h.append("<p>").append(ui.t("about.p2")).append("</p>")
        h.append("<p>").append(ui.t("about.p3")).append("</p>")
        h.append("<p><a class=\"get\" href=\"").append(ANDROID_APP_URL).append("\">").append(ui.t("about.get.android")).append("</a>")
        h.append("<a class=\"get\" href=\"").append(IOS_APP_URL).append("\">").append(ui.t("about.get.ios")).append("</a></p>")
        h.append("</details>")

        h.append("<h2>").append(ui.t("pair.title")).append("</h2><div class=\"card\">")
        // When the panel offers no link, the QR and the New-link form are replaced by the "full"
        // message.
        if (link != null) {
            h.append("<p>").append(ui.t("pair.step1")).append("<br>").append(ui.t("pair.step2")).append("</p>")
            // The SVG is inserted as-is. It is built only from matrix coordinates, so no text of
            // the link appears in it.
            h.append("<div class=\"qr\">").append(qrSvg(link)).append("</div>")
            h.append("<p class=\"muted\">").append(ui.t("pair.link")).append(" <code>").append(esc(link)).append("</code></p>")
            h.append("<form method=\"post\" action=\"/pair\"><button>").append(ui.t("pair.new")).append("</button></form>")
        } else h.append("<p>").append(ui.t("pair.full", DeviceTable.MAX_DEVICES)).append("</p>")
        h.append("</div>")

        h.append("<h2>").append(ui.t("phones.title")).append("</h2><div class=\"card\">")
        if (phones.isEmpty()) h.append("<p class=\"muted\">").append(ui.t("phones.none")).append("</p>")
        else {
            h.append("<table>")
            // The phone id travels in a hidden field and is escaped because it sits inside a
            // double-quoted attribute.
            for (d in phones) h.append("<tr><td>").append(esc(d.name)).append(" <span class=\"muted\">(").append(esc(d.platform)).append(")</span></td><td style=\"text-align:right\">")
                .append("<form method=\"post\" action=\"/remove\"><input type=\"hidden\" name=\"id\" value=\"").append(esc(d.id)).append("\"><button>").append(ui.t("phones.remove")).append("</button></form>")
                .append("</td></tr>")
            h.append("</table>")
        }
        h.append("</div>")

        h.append("<h2>").append(ui.t("sessions.title")).append("</h2><div class=\"card\">")
        val sessions = panel.sessions()
        if (sessions.isEmpty()) h.append("<p class=\"muted\">").append(ui.t("sessions.none")).append("</p>")
        else {
            h.append("<table>")
            // The port is an integer, so it is appended without escaping.
            for (s in sessions) h.append("<tr><td>").append(esc(s.server)).append(":").append(s.port).append(" <span class=\"muted\">").append(esc(s.account)).append("</span></td><td style=\"text-align:right\">").append(esc(s.state)).append("</td></tr>")
            h.append("</table>")
        }
        h.append("</div>")

        h.append("<p class=\"muted\">").append(ui.t("footer")).append("</p></main></body></html>")
        send(ex, 200, h.toString())
    }

    // ---------------------------------------------------------------- Response + helpers

    private fun send(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        // default-src 'none': no script and no connect (no WebSocket / fetch); only inline styles are allowed.
        // base-uri/form-action lock further.
        ex.responseHeaders.add("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; base-uri 'none'; frame-ancestors 'none'")
        ex.responseHeaders.add("X-Content-Type-Options", "nosniff")
        ex.responseHeaders.add("Referrer-Policy", "no-referrer")
        ex.responseHeaders.add("Cache-Control", "no-store")
        // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
        // length, so empty bodies must not pass 0.
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1L else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    /**
     * The first cookie with this name wins. Its value is everything after the first '='. The token
     * is unpadded base64url, so it never contains '=' itself.
     */
    private fun cookie(ex: HttpExchange, name: String): String? =
        ex.requestHeaders["Cookie"]?.flatMap { it.split(';') }?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    companion object {
        const val DEFAULT_PORT: Int = 7877
        const val COOKIE = "cc_ui"

        /** The Android app on Google Play — the host console's "Get ChatCraft" link for Android phones. */
        const val ANDROID_APP_URL: String = "https://play.google.com/store/apps/details?id=alneto.chatcraft"

        /** The iOS app on the App Store — the host console's "Get ChatCraft" link for iPhone/iPad. */
        const val IOS_APP_URL: String = "https://apps.apple.com/us/app/chatcraft-for-minecraft/id1532227347"

        fun newToken(): String {
            // 24 random bytes give a 32-character unpadded base64url token. Its alphabet needs no
            // escaping in a query string or a cookie value.
            val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }

        // Timing does not depend on where the first differing byte is. Inputs of different length
        // simply compare unequal.
        private fun constantTimeEquals(a: String, b: String): Boolean =
            MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))

        // A pair without '=' maps to an empty value. With duplicate keys the last one wins.
        // URLDecoder also turns '+' into a space.
        private fun parseQuery(q: String?): Map<String, String> =
            q?.split('&')?.filter { it.isNotEmpty() }?.associate { p ->
                val k = p.substringBefore('='); val v = p.substringAfter('=', "")
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
            } ?: emptyMap()

        /** HTML-escape, since every interpolated value here is data (names, ids), and never markup. */
        fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;")

        // ---- QR-code generation, rendered as a crisp monochrome SVG string inlined in the page ----
        // Encoded by ZXing's pure-Java `core`; no Android API. The agent shows its *own* pairing link as a QR,
        // and the phone scans it.

        /** Encode [text] to a ZXing BitMatrix (modules set true). */
        fun qrMatrix(text: String): BitMatrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 0),
        )

        fun qrSvg(text: String, scale: Int = 6): String {
            // The QR is encoded with zero margin. The quiet zone comes from the 12px padding of
            // the `.qr` box.
            val m = qrMatrix(text)
            val sb = StringBuilder()
            // Each dark module becomes a 1×1 square in module units. The viewBox matches the
            // module grid and width/height scale it, so a 25×25 matrix at scale 6 is 150×150 px.
            for (y in 0 until m.height) for (x in 0 until m.width) if (m.get(x, y)) sb.append("M").append(x).append(",").append(y).append("h1v1h-1z")
            val w = m.width * scale; val h = m.height * scale
            return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"$w\" height=\"$h\" viewBox=\"0 0 ${m.width} ${m.height}\" shape-rendering=\"crispEdges\"><path d=\"$sb\"/></svg>"
        }
    }
}
