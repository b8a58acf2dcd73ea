package alneto.chatcraft.agent

import java.io.File
import java.security.SecureRandom
import kotlin.test.Test
import kotlin.test.assertTrue

/** Saved sessions, sealed with the master key, restored by the next agent on the same data folder. */
class RestoreTest {
    @Test fun `a running session is saved sealed and joins again after a restart`() {
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        AgentRig(sealKey = key).use { first ->
            val sid = first.joinedSession(first.pairedPhone())
            assertTrue(SealedBox.isSealed(File(first.dir, "sessions.json").readText()))
            AgentRig(first.dir, key, first.mc).use { second ->
                second.loop.post { second.manager.restore() }
                second.pairedPhone().apply { send("resume") { addProperty("sid", sid) } }.awaitState("JOINED")
            }
        }
    }
}
