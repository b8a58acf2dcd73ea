package alneto.chatcraft.agent

import alneto.chatcraft.remote.Msg

/** A downstream handler for messages received on an authenticated session. */
interface AuthedHandler {
    /** @param connection the authenticated connection @param msg the decoded message. */
    fun onMessage(connection: AgentConnection, msg: Msg)
    /** Session terminated (disconnect). @param connection the connection that closed. */
    fun onClosed(connection: AgentConnection) {}
}
