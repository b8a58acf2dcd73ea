package alneto.chatcraft.agent

import java.util.concurrent.atomic.AtomicBoolean

/** Cancelling sets the shared [flag] that the login flow watches. */
class LoginHandle(private val flag: AtomicBoolean) {
    /**
     * Only sets the flag; repeat calls are harmless since it stays true.
     */
    fun cancel() { flag.set(true) }
}
