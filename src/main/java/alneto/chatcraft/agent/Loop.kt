package alneto.chatcraft.agent

/** Where the session engine's async callbacks (timers, session events) surface. */
interface Loop {
    fun post(task: () -> Unit)
    /**
     * Runs task on the loop once delayMs milliseconds have passed.
     */
    fun postDelayed(delayMs: Long, task: () -> Unit)
}
