package alneto.chatcraft.agent

import com.google.gson.JsonObject

/** Stub backend for builds without Minecraft support: every connect fails right away. */
class UnavailableBackend : MinecraftBackend {
    override fun connect(config: JsonObject, listener: BackendListener) {
        // Fails synchronously inside connect, reported through the listener as AuthFailed.
        listener.onDisconnected(DisconnectReason.AuthFailed("This agent build has no Minecraft support yet"))
    }

    /**
     * Nothing is ever connected, so there is nothing to release.
     */
    override fun disconnect() = Unit

    override fun sendChat(text: String) = Unit
}
