package alneto.chatcraft.agent

/** Credentials issued for a device, plus its push key. */
internal class IssuedDevice(
    val deviceId: String,
    val deviceSecret: String,
    val pushKey: String,
)
