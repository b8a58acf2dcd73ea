package alneto.chatcraft.agent

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** A [Loop] backed by one dedicated daemon thread, so posted tasks run one at a time. */
class ExecutorLoop : Loop, AutoCloseable {
    /**
     * Being a daemon, this thread never keeps the JVM alive on its own.
     */
    private val exec = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "agent-loop").apply { isDaemon = true }
    }

    override fun post(task: () -> Unit) {
        // Failures are printed rather than thrown, so a bad task never halts later tasks.
        exec.execute { runCatching(task).onFailure { it.printStackTrace() } }
    }

    override fun postDelayed(delayMs: Long, task: () -> Unit) {
        exec.schedule({ runCatching(task).onFailure { it.printStackTrace() } }, delayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * shutdownNow discards queued and delayed tasks, and let drops the returned list so close
     * returns Unit.
     */
    override fun close() = exec.shutdownNow().let { }
}
