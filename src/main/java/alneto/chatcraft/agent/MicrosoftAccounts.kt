package alneto.chatcraft.agent

import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import alneto.chatcraft.auth.AuthException
import alneto.chatcraft.auth.AuthFailure
import alneto.chatcraft.auth.HttpMicrosoftAuth

/**
 * The Microsoft accounts signed in on this computer, kept in [file] (owner-only; sealed with the
 * secret store's master key when there is one). The file is read on every call, so accounts
 * added by `ms-login` in another process show up at once. Safe across threads.
 */
class MicrosoftAccounts internal constructor(
    private val api: HttpMicrosoftAuth,
    private val file: File,
    private val secrets: SecretStore?,
) {
    private val gson = Gson()
    /** Guards the file. */
    private val lock = Any()
    /** Serialises renewals, so the file lock is never held across network calls. */
    private val renewing = Any()

    /** Adds [account], replacing any stored one with the same uuid. */
    internal fun store(account: StoredMsAccount) = synchronized(lock) {
        save(load().filter { it.uuid != account.uuid } + account)
    }

    /** (uuid, name) of every stored account. */
    fun list(): List<Pair<String, String>> = load().map { it.uuid to it.username }

    fun has(uuid: String): Boolean = load().any { it.uuid == uuid }

    fun remove(uuid: String): Boolean = synchronized(lock) {
        val all = load()
        val rest = all.filter { it.uuid != uuid }
        if (rest.size != all.size) save(rest)
        rest.size != all.size
    }

    /**
     * The stored Minecraft token while it has more than a minute left, else a renewed one
     * (refresh, Minecraft login, certificates), stored again. Unknown accounts and refused
     * refresh tokens throw [AuthException].
     */
    fun access(uuid: String): MinecraftAccess = synchronized(renewing) {
        val a = find(uuid)
        val token = a.mcAccessToken
        if (token != null && a.mcExpiresAt - MARGIN_MS > System.currentTimeMillis()) {
            return MinecraftAccess(a.uuid, a.username, token, a.certificates?.toClient())
        }
        val ms = api.refresh(a.refreshToken ?: throw AuthException(AuthFailure.REFRESH_REFUSED, "no refresh token stored"))
        val mc = api.minecraftLogin(ms.accessToken)
        val certs = api.certificates(mc.accessToken)
        synchronized(lock) {
            // Re-read: the account may have been removed meanwhile; then it stays removed.
            val now = find(uuid)
            now.username = mc.username
            now.refreshToken = ms.refreshToken ?: a.refreshToken
            now.msAccessToken = ms.accessToken
            now.msExpiresAt = ms.expiresAt.toEpochMilli()
            now.mcAccessToken = mc.accessToken
            now.mcExpiresAt = mc.expiresAt.toEpochMilli()
            now.certificates = certs?.let(StoredCertificates::of)
            store(now)
        }
        MinecraftAccess(a.uuid, mc.username, mc.accessToken, certs)
    }

    /**
     * Runs the device-code flow on a daemon thread: [onCode] with the code to show, then the
     * account is stored and [onDone] gets its (uuid, name); any failure goes to [onFail]. After
     * [LoginHandle.cancel] nothing more is reported or stored.
     */
    fun startLogin(
        onCode: (HttpMicrosoftAuth.DeviceCode) -> Unit,
        onDone: (uuid: String, name: String) -> Unit,
        onFail: (AuthException) -> Unit,
    ): LoginHandle {
        val cancelled = AtomicBoolean()
        thread(isDaemon = true, name = "ms-login") {
            try {
                val code = api.requestDeviceCode()
                if (cancelled.get()) return@thread
                onCode(code)
                val t = api.pollForTokens(code) { cancelled.get() }
                val refresh = t.refreshToken
                    ?: throw AuthException(AuthFailure.APP_REGISTRATION, "no refresh token: offline_access was not granted")
                val mc = api.minecraftLogin(t.accessToken)
                val certs = api.certificates(mc.accessToken)
                if (cancelled.get()) return@thread
                store(StoredMsAccount(mc.uuid, mc.username, refresh, t.accessToken, t.expiresAt.toEpochMilli(),
                    mc.accessToken, mc.expiresAt.toEpochMilli(), certs?.let(StoredCertificates::of)))
                onDone(mc.uuid, mc.username)
            } catch (e: Exception) {
                if (!cancelled.get()) onFail(e as? AuthException ?: AuthException(AuthFailure.HTTP, e.toString(), e))
            }
        }
        return LoginHandle(cancelled)
    }

    private fun find(uuid: String) = load().find { it.uuid == uuid }
        ?: throw AuthException(AuthFailure.UNKNOWN_ACCOUNT, "no Microsoft account $uuid on this computer")

    /** An unreadable file (or one sealed under a key we cannot get) counts as empty. */
    private fun load(): List<StoredMsAccount> = synchronized(lock) {
        if (!file.isFile) return emptyList()
        var text = file.readText()
        if (SealedBox.isSealed(text)) {
            text = secrets?.masterKey?.let { SealedBox.open(it, text) }?.toString(Charsets.UTF_8) ?: return emptyList()
        }
        runCatching { gson.fromJson(text, Array<StoredMsAccount>::class.java)?.toList() }.getOrNull().orEmpty()
    }

    private fun save(accounts: List<StoredMsAccount>) {
        val json = gson.toJson(accounts)
        val key = secrets?.masterKey
        // A sealed file read as empty because its key is not available now is kept, not replaced.
        if (key == null && file.isFile && SealedBox.isSealed(file.readText()))
            throw IOException("${file.name} is sealed with a key of the system secret store that is not available now")
        file.absoluteFile.parentFile?.mkdirs()
        AgentIdentity.writePrivate(file, (if (key != null) SealedBox.seal(key, json.toByteArray()) else json).toByteArray())
    }

    private companion object {
        const val MARGIN_MS = 60_000L
    }
}
