/*
 * Immutable record pairing a session's server and port with its account and state string.
 */
package alneto.chatcraft.agent

class SessionRow(val server: String, val port: Int, val account: String, val state: String)
