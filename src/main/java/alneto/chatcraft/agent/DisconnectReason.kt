package alneto.chatcraft.agent

import alneto.chatcraft.data.event.DisconnectCause

/** Why we are not connected. */
sealed class DisconnectReason(val text: String) {
    /**
     * Only Requested has default text; every other reason carries the text it was given.
     */
    class Requested(text: String = "disconnected") : DisconnectReason(text)
    class Kicked(text: String) : DisconnectReason(text)

    /** Kicked because another login used the same name. */
    class DuplicateLogin(text: String) : DisconnectReason(text)
    class AuthFailed(text: String) : DisconnectReason(text)
    class Network(text: String) : DisconnectReason(text)

    /**
     * classifyKick only ever yields DuplicateLogin or Kicked, never AuthFailed or Network.
     */
    companion object {
        /** Classify a kick reason: if it is MC's duplicate-session error, return [DuplicateLogin], else [Kicked]. */
        fun classifyKick(text: String): DisconnectReason =
            if (DisconnectCause.isDuplicateLogin(text)) DuplicateLogin(text) else Kicked(text)
    }
}
