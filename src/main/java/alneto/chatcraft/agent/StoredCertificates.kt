/*
 * Converts client certificates to and from a storable form. of copies each key and signature
 * string as is and turns both Instants into epoch milliseconds, while toClient does the reverse.
 */
package alneto.chatcraft.agent

import java.time.Instant
import alneto.chatcraft.client.ClientCertificates

/**
 * Storable form of [ClientCertificates], with epoch millis instead of
 * [java.time.Instant].
 */
internal class StoredCertificates(
    val privateKey: String,
    val publicKey: String,
    val publicKeySignature: String,
    val publicKeySignatureV2: String,
    val expiresAtMs: Long,
    val refreshedAfterMs: Long,
) {
    /**
     * Instants are rebuilt from whole milliseconds, so a round trip through of drops any
     * sub-millisecond part of either time.
     */
    fun toClient(): ClientCertificates = ClientCertificates(
        privateKey = privateKey,
        publicKey = publicKey,
        publicKeySignature = publicKeySignature,
        publicKeySignatureV2 = publicKeySignatureV2,
        certificatesExpiresAt = Instant.ofEpochMilli(expiresAtMs),
        refreshedAfter = Instant.ofEpochMilli(refreshedAfterMs),
    )

    companion object {
        // toEpochMilli throws ArithmeticException for an instant too far from the epoch to fit in
        // a Long.
        fun of(c: ClientCertificates): StoredCertificates = StoredCertificates(
            privateKey = c.privateKey,
            publicKey = c.publicKey,
            publicKeySignature = c.publicKeySignature,
            publicKeySignatureV2 = c.publicKeySignatureV2,
            expiresAtMs = c.certificatesExpiresAt.toEpochMilli(),
            refreshedAfterMs = c.refreshedAfter.toEpochMilli(),
        )
    }
}
