package alneto.chatcraft.agent

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * The paired phones, kept in `devices.json` (owner-only). Only a hash of each device secret is
 * stored; the secret itself is handed to the phone once, at pairing. Safe across threads.
 */
class DeviceTable(private val file: File) {
    private val gson = Gson()
    private val rng = SecureRandom()
    private val devices: MutableList<Device> = load()

    @Synchronized
    fun list(): List<Device> = devices.toList()

    @Synchronized
    fun get(id: String): Device? = devices.firstOrNull { it.id == id }

    /**
     * Pairs a new phone with a fresh id, secret and push key; null when [MAX_DEVICES] phones are
     * paired already.
     */
    @Synchronized
    internal fun add(name: String, platform: String, pushToken: String?, apnsEnv: String?): IssuedDevice? {
        if (devices.size >= MAX_DEVICES) return null
        val id = random(12)
        val secret = random(32)
        val pushKey = Base64.getEncoder().encodeToString(ByteArray(32).also(rng::nextBytes))
        devices += Device(id, name, hash(secret), pushKey, pushToken, platform, apnsEnv, System.currentTimeMillis())
        save()
        return IssuedDevice(id, secret, pushKey)
    }

    /** Checks [secret] against the stored hash in constant time; a match updates lastSeen. */
    @Synchronized
    fun authenticate(id: String, secret: String): Boolean {
        val d = get(id) ?: return false
        if (!MessageDigest.isEqual(hash(secret).toByteArray(), d.secretHash.toByteArray())) return false
        d.lastSeen = System.currentTimeMillis()
        save()
        return true
    }

    @Synchronized
    fun remove(id: String): Boolean = devices.removeIf { it.id == id }.also { if (it) save() }

    @Synchronized
    fun updatePushToken(id: String, token: String, platform: String, apnsEnv: String?) {
        val d = get(id) ?: return
        d.pushToken = token
        d.platform = platform
        d.apnsEnv = apnsEnv
        save()
    }

    private fun load(): MutableList<Device> =
        if (file.isFile) gson.fromJson(file.readText(), object : TypeToken<MutableList<Device>>() {}.type)
        else ArrayList()

    private fun save() {
        file.parentFile?.mkdirs()
        AgentIdentity.writePrivate(file, gson.toJson(devices).toByteArray(Charsets.UTF_8))
    }

    private fun random(bytes: Int) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(rng::nextBytes))

    private fun hash(secret: String) =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(secret.toByteArray(Charsets.UTF_8)))

    companion object {
        /** The most phones one agent pairs with; the page and the window name this limit too. */
        const val MAX_DEVICES = 3
    }
}
