package alneto.chatcraft.agent

/** True when the system property chatcraft.store is "true"; off by default. */
object StoreBuild {
    /**
     * Read once at initialisation; later changes to the property are not seen.
     */
    val active: Boolean = System.getProperty("chatcraft.store") == "true"
}
