/*
 * Holds one log record as five read-only values, with no behaviour of its own.
 */
package alneto.chatcraft.agent

class LogEvent(val seq: Long, val sid: String, val ts: Long, val kind: String, val body: String)
