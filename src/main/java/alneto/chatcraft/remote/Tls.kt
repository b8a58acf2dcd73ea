package alneto.chatcraft.remote

import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine

object Tls {
    /** A TLS 1.3 server-mode engine presenting the key entry of [keyStore] (the agent's EC key). */
    fun serverEngine(keyStore: KeyStore, password: CharArray): SSLEngine {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val ctx = SSLContext.getInstance("TLSv1.3").apply { init(kmf.keyManagers, null, null) }
        return ctx.createSSLEngine().apply { useClientMode = false; enabledProtocols = arrayOf("TLSv1.3") }
    }
}
