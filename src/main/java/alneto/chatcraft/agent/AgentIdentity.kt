package alneto.chatcraft.agent

import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date

import alneto.chatcraft.remote.Pin

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The agent's long-lived TLS identity: an ECDSA P-256 key + a self-signed certificate, together
 * with its SHA-256 SPKI pin. Persisted under the given dir so the cert — and therefore the pin —
 * stays stable across restarts.
 *
 * The private key kept in `agent.key` is at-rest-encrypted as a sealed box with the master key of
 * the system secret store ([SecretStore]). A PLAIN `agent.key` still loads and is re-sealed in
 * place when a master key is available. The certificate is not encrypted. [slot] exposes the
 * slot derived from the pin.
 */
class AgentIdentity(val privateKey: PrivateKey, val certificate: X509Certificate) {
    val spkiSha256: ByteArray = Pin.spkiSha256(certificate)
    val slot: String = Pin.slot(spkiSha256)

    /**
     * Builds a fresh in-memory PKCS12 store on each call, holding the key under alias "agent" with
     * the certificate as its one-element chain.
     */
    fun keyStore(password: CharArray): KeyStore = KeyStore.getInstance("PKCS12").apply {
        // A KeyStore must be loaded before any entry is set; loading null creates an empty store.
        load(null, null)
        setKeyEntry("agent", privateKey, password, arrayOf<Certificate>(certificate))
    }

    companion object {
        fun generate(): AgentIdentity {
            val kpg = KeyPairGenerator.getInstance("EC").apply {
                initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
            }
            val kp = kpg.generateKeyPair()
            // Issuer and subject are the same name, so the certificate is self-signed by its own
            // key.
            val name = X500Name("CN=ChatCraft Agent")
            val now = System.currentTimeMillis()
            // The serial is 64 random bits, so it is never negative. Validity starts one day back
            // to allow for clock skew and runs 20 × 365 days, about twenty years.
            val builder = JcaX509v3CertificateBuilder(
                name, BigInteger(64, SecureRandom()),
                Date(now - 86_400_000L),
                Date(now + 20L * 365 * 86_400_000L),
                name, kp.public
            )
            val signer = JcaContentSignerBuilder("SHA256withECDSA").build(kp.private)
            val cert = JcaX509CertificateConverter().getCertificate(builder.build(signer))
            return AgentIdentity(kp.private, cert)
        }

        /**
         * Load the identity from [dir], or create it on first run. With a master key from
         * [secrets] the private-key file is written sealed, and an existing plain file is
         * re-sealed in place; without one it is written plain. A sealed key file that cannot be
         * opened throws. The certificate is always left as-is.
         */
        internal fun loadOrCreate(dir: File, secrets: SecretStore? = null): AgentIdentity {
            dir.mkdirs()
            val keyFile = File(dir, "agent.key")
            val certFile = File(dir, "agent.crt")
            // Both files must be present. If only one exists, a new identity is generated and
            // overwrites both, which changes the pin.
            if (keyFile.exists() && certFile.exists()) {
                val raw = keyFile.readBytes()
                val text = String(raw, Charsets.UTF_8)
                // The key bytes are decoded as text only to test for the sealed format. Plain DER
                // is passed on as the raw bytes.
                val keyBytes = if (SealedBox.isSealed(text)) {
                    val master = secrets?.masterKey
                        ?: throw IllegalStateException(
                            "agent.key is sealed with a key of the system secret store that is " +
                                "not available now")
                    SealedBox.open(master, text)
                        ?: throw IllegalStateException(
                            "agent.key cannot be unsealed (wrong or altered secret-store key)")
                } else {
                    raw // plain key — re-sealed right away if a master key is available
                }
                val kf = KeyFactory.getInstance("EC")
                val priv = kf.generatePrivate(PKCS8EncodedKeySpec(keyBytes))
                val cert = FileInputStream(certFile).use {
                    CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
                }
                // Re-sealing happens only after the key and certificate have both parsed, so an
                // unreadable plain file is never sealed.
                if (!SealedBox.isSealed(text) && secrets != null) {
                    secrets.masterKey?.let { master ->
                        writePrivate(keyFile, SealedBox.seal(master, keyBytes).toByteArray(Charsets.UTF_8))
                    }
                }
                return AgentIdentity(priv, cert)
            }
            val id = generate()
            // The certificate also goes through writePrivate, so on first creation it is
            // owner-only like the key.
            writePrivate(certFile, id.certificate.encoded)
            val keyBytes = id.privateKey.encoded
            val master = secrets?.masterKey
            if (master != null) {
                writePrivate(keyFile, SealedBox.seal(master, keyBytes).toByteArray(Charsets.UTF_8))
            } else {
                writePrivate(keyFile, keyBytes)
            }
            return id
        }

        /** Creates [file] readable and writable by the owner only, where POSIX permissions exist; an existing file is left alone. */
        fun ensurePrivateFile(file: File) {
            // An existing file keeps its current permissions; writePrivate then truncates and
            // overwrites its contents.
            if (file.exists()) return
            val path = file.toPath()
            try {
                // File systems without POSIX attributes, such as Windows, throw
                // UnsupportedOperationException, and the file is created with default permissions.
                Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
            } catch (e: UnsupportedOperationException) {
                Files.createFile(path)
            }
        }

        fun writePrivate(file: File, bytes: ByteArray) {
            ensurePrivateFile(file)
            Files.write(file.toPath(), bytes)
        }
    }
}
