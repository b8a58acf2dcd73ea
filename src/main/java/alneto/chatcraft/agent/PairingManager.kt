package alneto.chatcraft.agent

import java.security.SecureRandom
import java.util.Base64

/**
 * One-time pairing codes, kept in memory only: each is valid for [TTL_MS] and can be consumed
 * once. A restart forgets every code, so a printed link never outlives the run that made it.
 */
class PairingManager(private val clock: () -> Long = System::currentTimeMillis) {
    private val rng = SecureRandom()
    // code -> expiry time
    private val codes = HashMap<String, Long>()

    /** A fresh random code (base64url, safe in the pairing link as is). */
    @Synchronized
    fun create(): String {
        dropExpired()
        val code = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(18).also(rng::nextBytes))
        codes[code] = clock() + TTL_MS
        return code
    }

    /** True once for a live code, which is gone afterwards; false for an unknown, used or expired one. */
    @Synchronized
    fun consume(secret: String): Boolean {
        dropExpired()
        return codes.remove(secret) != null
    }

    /** Whether [code] is still valid: neither used nor expired. */
    @Synchronized
    fun hasActive(code: String?): Boolean {
        dropExpired()
        return code != null && code in codes
    }

    private fun dropExpired() {
        val now = clock()
        codes.values.removeIf { it <= now }
    }

    companion object {
        /** Ten minutes, as the text printed at start says. */
        const val TTL_MS = 10 * 60_000L
    }
}
