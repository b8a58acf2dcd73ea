package alneto.chatcraft.remote

import java.security.MessageDigest
import java.security.cert.Certificate
import java.util.Base64

/** The agent's certificate pin and the ids derived from it. */
object Pin {
    /** SHA-256 of the certificate's DER SubjectPublicKeyInfo. */
    fun spkiSha256(cert: Certificate): ByteArray = sha256(cert.publicKey.encoded)

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * The agent's slot: base64url (no padding) of the first 15 bytes of the pin, 20 characters of
     * [A-Za-z0-9_-], safe in the pairing link and in the relay path. The phone pins the certificate
     * through it, so it keeps 120 bits of the hash.
     */
    fun slot(spkiSha256: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(spkiSha256.copyOf(15))

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
