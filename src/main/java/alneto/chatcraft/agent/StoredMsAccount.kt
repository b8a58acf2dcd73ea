/*
 * Holds one account's stored state, where every field except uuid can change and tokens and
 * certificates may be null.
 */
package alneto.chatcraft.agent

internal class StoredMsAccount(
    val uuid: String,
    var username: String,
    var refreshToken: String?,
    var msAccessToken: String?,
    var msExpiresAt: Long,
    var mcAccessToken: String?,
    var mcExpiresAt: Long,
    var certificates: StoredCertificates?,
)
