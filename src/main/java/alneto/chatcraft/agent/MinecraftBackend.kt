package alneto.chatcraft.agent

import com.google.gson.JsonObject

/**
 * Java-Edition backend contract.
 *
 * Only connecting, disconnecting and sending chat are required; the other capabilities
 * default to no-ops.
 */
interface MinecraftBackend {
    /**
     * These three have no default body, so every backend must implement them. Any capability a
     * backend leaves out is silently ignored.
     */
    fun connect(config: JsonObject, listener: BackendListener)
    fun disconnect()
    fun sendChat(text: String)
    /** Optional capabilities; no-ops unless a backend overrides them. */
    fun tabComplete(text: String) {}
    fun respawn() {}
    fun windowClick(windowId: Int, slot: Int, leftClick: Boolean) {}
    fun windowDrop(windowId: Int, slot: Int, singleDrop: Boolean) {}
    fun itemAction(slot: Int, action: String) {}
    fun startRecurrentClick(slot: Int, action: String, delayMs: Long) {}
    fun cancelRecurrentClick(slot: Int) {}
    fun closeWindow(windowId: Int) {}
    /** Turns map updates on or off. */
    fun setMapEnabled(enabled: Boolean) {}
    /** Sets which movement keys are held. */
    fun setMovement(forward: Boolean, back: Boolean, left: Boolean, right: Boolean, jump: Boolean, sneak: Boolean) {}
}
