package alneto.chatcraft.agent

import alneto.chatcraft.client.ClientCertificates

/** What the backend needs to connect as a Java account on a real server. */
class MinecraftAccess(
    val uuid: String,
    val username: String,
    val accessToken: String,
    /** Chat-signing keys, or null when the account has no certificates. */
    val certificates: ClientCertificates?,
)
