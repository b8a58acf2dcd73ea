/*
 * Runs the secret store, keep-awake and autostart with injected command runners and process
 * spawners instead of the system tools, and records what they would run. The fake keyring is
 * shared by every SecretStore the test builds, so a key stored through one is found through the
 * next, as a real keyring would be across restarts. The master key seals the agent key and the
 * accounts file. The tests check that a failed lookup neither yields nor replaces a key, and that
 * keep-awake and autostart build and remove their OS commands correctly.
 */
package alneto.chatcraft.agent

import alneto.chatcraft.auth.HttpMicrosoftAuth
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue

/** The secret store, keep-awake and autostart, with their OS tools replaced by injected fakes. */
class SecretsTest {
    private val dir = Files.createTempDirectory("secrets").toFile()

    /** secret-tool, simulated: secrets stored and looked up by their attribute pairs. */
    private val keyring = HashMap<List<String>, String>()
    /**
     * Simulates secret-tool. cmd[1] is the subcommand, and the last four arguments are the
     * attribute pairs that key the secret. lookup exits with 1 and no secret when none is stored,
     * and any other subcommand returns null.
     */
    private fun store() = SecretStore(Os.LINUX, dir) { cmd, stdin ->
        when (cmd[1]) {
            "store" -> { keyring[cmd.takeLast(4)] = stdin!!; SecretStore.ToolResult(0, "") }
            "lookup" -> SecretStore.ToolResult(if (cmd.takeLast(4) in keyring) 0 else 1, keyring[cmd.takeLast(4)].orEmpty() + "\n")
            else -> null
        }
    }

    /**
     * The same slot and the same private key bytes mean the identity was kept.
     */
    private fun assertSameIdentity(a: AgentIdentity, b: AgentIdentity) {
        assertEquals(a.slot, b.slot)
        assertContentEquals(a.privateKey.encoded, b.privateKey.encoded)
    }

    private fun keyText(d: File) = File(d, "agent.key").readText()

    @Test fun `the agent key is sealed with the master key, and a plain one is re-sealed in place`() {
        val fresh = File(dir, "fresh")
        // In a fresh folder with a secret store, the key file is sealed from the start.
        val created = AgentIdentity.loadOrCreate(fresh, store())
        assertTrue(SealedBox.isSealed(keyText(fresh)))
        assertSameIdentity(created, AgentIdentity.loadOrCreate(fresh, store()))

        val old = File(dir, "old")
        // Loaded without a store, the key is written plain. The next load with a store seals the
        // same key in place, and later loads read it back.
        val plain = AgentIdentity.loadOrCreate(old)
        assertFalse(SealedBox.isSealed(keyText(old)))
        assertSameIdentity(plain, AgentIdentity.loadOrCreate(old, store()))
        assertTrue(SealedBox.isSealed(keyText(old)))
        assertSameIdentity(plain, AgentIdentity.loadOrCreate(old, store()))
        // All loads through the shared keyring stored only one master key.
        assertEquals(1, keyring.size)
    }

    @Test fun `a failed keychain lookup gives no master key and keeps the stored one`() {
        // Creates the master key through a working store first.
        val key = store().masterKey!!
        // Every lookup fails with exit code 1, but the store branch still writes to the shared
        // keyring. A new key made after the failed lookup would therefore change what the final
        // check finds.
        val locked = SecretStore(Os.LINUX, dir) { cmd, stdin ->
            if (cmd[1] == "lookup") SecretStore.ToolResult(1, "secret-tool: The name org.freedesktop.secrets was not provided by any .service files\n")
            else { keyring[cmd.takeLast(4)] = stdin!!; SecretStore.ToolResult(0, "") }
        }
        // A failed lookup gives no key, and the key stored earlier is still there.
        assertNull(locked.masterKey)
        assertContentEquals(key, store().masterKey)

        // the sealed accounts file is not replaced while its key is out of reach
        fun accounts(secrets: SecretStore) = MicrosoftAccounts(HttpMicrosoftAuth("id"), File(dir, "ms-accounts.json"), secrets)
        fun account(uuid: String) = StoredMsAccount(uuid, "Steve", "r", null, 0, null, 0, null)
        accounts(store()).store(account("a"))
        // Sealing needs the master key, so storing through the locked store throws IOException,
        // and the file still lists only the first account.
        assertFailsWith<IOException> { accounts(locked).store(account("b")) }
        assertEquals(listOf("a" to "Steve"), accounts(store()).list())
    }

    /**
     * Records its command and stays alive until destroy is called.
     */
    private class FakeProcess(val cmd: List<String>) : Process() {
        @Volatile var alive = true
        override fun isAlive() = alive
        override fun destroy() { alive = false }
        override fun getOutputStream(): OutputStream = OutputStream.nullOutputStream()
        override fun getInputStream(): InputStream = InputStream.nullInputStream()
        override fun getErrorStream(): InputStream = InputStream.nullInputStream()
        override fun waitFor() = 0
        override fun exitValue() = 0
    }

    @Test fun `keep-awake runs its OS command only while enabled with a session online, and keeps the setting`() {
        // The Mac and Windows commands tie the wake lock to the process id passed in, here 42.
        assertEquals(listOf("caffeinate", "-i", "-w", "42"), KeepAwake(File(dir, "s"), Os.MAC, 42).command())
        assertTrue(KeepAwake(File(dir, "s"), Os.WINDOWS, 42).command()!!.last().endsWith("Wait-Process -Id 42"))
        val settings = File(dir, "settings.json")
        val spawned = ArrayList<FakeProcess>()
        val awake = KeepAwake(settings, Os.LINUX, 42) { FakeProcess(it).also(spawned::add) }
        // While disabled, an online session spawns nothing, and a fresh KeepAwake on the same file
        // reads the setting back as off.
        awake.setEnabled(false)
        awake.setSessionsActive(true)
        assertTrue(spawned.isEmpty())
        assertFalse(KeepAwake(settings, Os.LINUX, 42).enabled)

        // Enabled with a session online, it spawns exactly one inhibitor, which holds while a tail
        // waits on process 42.
        awake.setEnabled(true)
        awake.setSessionsActive(true)
        assertEquals("systemd-inhibit", spawned.single().cmd.first())
        assertEquals(listOf("tail", "--pid=42", "-f", "/dev/null"), spawned.single().cmd.takeLast(4))
        // With no session online the process is destroyed. Turning the setting off and on again
        // while idle spawns nothing new.
        awake.setSessionsActive(false)
        assertFalse(spawned.single().alive)
        awake.setEnabled(false)
        awake.setEnabled(true)
        assertEquals(1, spawned.size)
        assertTrue(KeepAwake(settings, Os.LINUX, 42).enabled)
    }

    @Test fun `autostart writes the Linux desktop entry and calls reg on Windows`() {
        // Skipped when XDG_CONFIG_HOME is set, since the entry would then be written there and not
        // under the test folder.
        assumeTrue(System.getenv("XDG_CONFIG_HOME") == null, "the Linux entry would go to the real XDG_CONFIG_HOME")
        // The path holds a space, double quotes and a dollar sign. The Linux side must write a
        // file and never run a command.
        val linux = Autostart(Os.LINUX, """/opt/a b/"c"/${'$'}d""", dir) { error("no command on Linux") }
        linux.setEnabled(true)
        val entry = File(dir, ".config/autostart/chatcraft-computer.desktop")
        // The Exec line quotes the path, puts a backslash before the double quotes and the dollar
        // sign, and adds --no-open.
        assertTrue("""Exec="/opt/a b/\"c\"/\${'$'}d" --no-open""" + "\n" in entry.readText(), entry.readText())
        assertTrue(linux.isEnabled())
        linux.setEnabled(false)
        assertFalse(entry.exists() || linux.isEnabled())

        val ran = ArrayList<List<String>>()
        // On Windows each call runs the injected command, which exits with 0. The second argument
        // names the reg operation.
        val windows = Autostart(Os.WINDOWS, """C:\Program Files\ChatCraft\ChatCraft.exe""", dir) { ran += it; 0 }
        windows.setEnabled(true)
        assertTrue(windows.isEnabled())
        windows.setEnabled(false)
        // Enabling adds, the check queries and disabling deletes, in that order.
        assertEquals(listOf("add", "query", "delete"), ran.map { it[1] })
        // The value after /d is the quoted executable path followed by --no-open.
        assertEquals(""""C:\Program Files\ChatCraft\ChatCraft.exe" --no-open""", ran[0][ran[0].indexOf("/d") + 1])
    }
}
