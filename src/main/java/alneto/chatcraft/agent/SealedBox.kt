/*
 * Seals bytes with AES-GCM into a JSON envelope that holds the version, a random 12-byte IV and
 * the ciphertext with its 128-bit tag, and opens such envelopes again. open returns null on any
 * failure, including a wrong key or changed data. isSealed only checks the envelope's shape.
 */
package alneto.chatcraft.agent

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-GCM sealing of byte payloads into a small JSON envelope. */
object SealedBox {
    /** `{"v":1,"iv":...,"data":...}` */
    fun seal(key: ByteArray, plain: ByteArray): String {
        // A fresh random IV on every call, since GCM must never reuse an IV under the same key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The key must be 16, 24 or 32 bytes, or init throws.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val ct = c.doFinal(plain)
        return JsonObject().apply {
            addProperty("v", 1)
            addProperty("iv", Base64.getEncoder().encodeToString(iv))
            addProperty("data", Base64.getEncoder().encodeToString(ct))
        }.toString()
    }

    /**
     * The "v" field is not read; any object with "iv" and "data" is tried.
     */
    fun open(key: ByteArray, sealed: String): ByteArray? = try {
        val o = JsonParser.parseString(sealed).asJsonObject
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, Base64.getDecoder().decode(o["iv"].asString)),
        )
        // A failed tag check throws here and is turned into null below.
        c.doFinal(Base64.getDecoder().decode(o["data"].asString))
    } catch (_: Exception) {
        null
    }

    fun isSealed(text: String): Boolean = try {
        val e = JsonParser.parseString(text)
        // Only "iv" is checked, so a true result does not mean open will succeed.
        e.isJsonObject && e.asJsonObject.has("iv")
    } catch (_: Exception) {
        false
    }
}
