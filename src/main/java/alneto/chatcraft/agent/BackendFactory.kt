package alneto.chatcraft.agent

/** The seam that creates the engine ([MinecraftBackend]). */
fun interface BackendFactory {
    /**
     * As a single abstract method, a lambda can serve as the factory.
     */
    fun create(): MinecraftBackend
}
