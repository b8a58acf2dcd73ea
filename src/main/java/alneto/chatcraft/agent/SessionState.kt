/*
 * Session state names as string constants, each value spelled exactly like its constant name, for
 * matching state strings.
 */
package alneto.chatcraft.agent

object SessionState {
    const val STOPPED = "STOPPED"
    const val CONNECTING = "CONNECTING"
    const val JOINED = "JOINED"
    const val RECONNECT_WAIT = "RECONNECT_WAIT"
    const val PAUSED_ELSEWHERE = "PAUSED_ELSEWHERE"
    const val NEEDS_LOGIN = "NEEDS_LOGIN"
    const val FAILED = "FAILED"
}
