package alneto.chatcraft.agent

import com.google.gson.JsonArray

import alneto.chatcraft.remote.Msg

/**
 * Everything a relay session borrows from the running agent.
 */
class AgentServices(
    val identity: AgentIdentity,
    val devices: DeviceTable,
    val pairing: PairingManager,
    val agentName: String,
    val agentVersion: String,
    /** Dispatcher for messages on authenticated sessions; by default answers every message as unsupported. */
    val handler: AuthedHandler = object : AuthedHandler {
        /**
         * The error reply carries the request's id, code "unexpected" and the message type, so the
         * phone can match it to the request.
         */
        override fun onMessage(connection: AgentConnection, msg: Msg) {
            connection.sendErr(msg.req, "unexpected", "unsupported: ${msg.t}")
        }
    },
    /** Live bot sessions for the agent's session panel. */
    val sessionsProvider: () -> JsonArray = { JsonArray() }
)
