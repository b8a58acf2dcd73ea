// Stand-in for the phone app's Minecraft client library (not served by any registry): the
// profile's chat-signing key pair and Mojang's signatures over it, as the library carries them.
package alneto.chatcraft.client

import java.time.Instant

/** Chat-signing certificates of a Microsoft account: PEM/base64 texts plus their validity. */
class ClientCertificates(
    val privateKey: String,
    val publicKey: String,
    val publicKeySignature: String,
    val publicKeySignatureV2: String,
    val certificatesExpiresAt: Instant,
    val refreshedAfter: Instant,
)
