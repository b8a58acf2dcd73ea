package alneto.chatcraft.agent

import com.google.gson.JsonObject

/**
 * Hooks for live session events. Every callback carries the session id it belongs to.
 */
interface SessionObserver {
    /**
     * Implementations must override every callback except onTabResult.
     */
    fun onEvent(event: LogEvent)
    fun onSessionState(sid: String, state: String, reason: String?, since: Long)
    fun onTopic(sid: String, topic: String, rev: Long, data: JsonObject)
    fun onConfig(sid: String, rev: Int, config: JsonObject)
    fun onAlert(sid: String, kind: String, text: String)
    /** Tab-completion reply; does nothing unless overridden. */
    fun onTabResult(sid: String, matches: List<String>, start: Int?, length: Int?) {}
}
