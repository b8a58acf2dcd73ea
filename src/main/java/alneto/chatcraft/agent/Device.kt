/*
 * Holds a device's identity and push details; only name, pushToken, platform, apnsEnv and lastSeen
 * can change.
 */
package alneto.chatcraft.agent

class Device(
    val id: String,
    var name: String,
    val secretHash: String,
    val pushKey: String,
    var pushToken: String?,
    var platform: String,
    var apnsEnv: String?,
    var lastSeen: Long,
)
