package alneto.chatcraft.agent

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the machine from sleeping while this is enabled and a Minecraft
 * session is active, by running an OS helper process that exits on its
 * own once the process with [pid] (this JVM by default) is gone.
 *
 * The preference is persisted as `keepAwake` in [file], so it survives
 * restarts; a missing or unreadable file means enabled.
 */
class KeepAwake(
    private val file: File,
    private val os: Os? = Os.current(),
    private val pid: Long = ProcessHandle.current().pid(),
    private val spawn: (List<String>) -> Process? = Companion::spawnProcess,
) {
    /**
     * Volatile so threads reading outside the lock see the latest value.
     */
    @Volatile
    var enabled: Boolean
        private set

    private var helper: Process? = null
    private var sessionsActive = false
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Whether there is a helper command for this OS at all. */
    val supported: Boolean
        get() = command() != null

    /** Registers a callback fired (in registration order) whenever [enabled] changes. */
    fun onChange(listener: () -> Unit) {
        listeners += listener
    }

    init {
        // A non-object, unparseable or keyless file all yield true.
        enabled = try {
            JsonParser.parseString(file.readText())
                .asJsonObject.get(KEY)?.asBoolean ?: true
        } catch (_: Exception) {
            true
        }
    }

    @Synchronized
    fun setEnabled(on: Boolean) {
        // Unchanged values return early, skipping the file write and the listener calls.
        if (on == enabled) return
        enabled = on
        file.parentFile?.mkdirs()
        file.writeText(JsonObject().apply { addProperty(KEY, on) }.toString())
        apply()
        listeners.forEach { it() }
    }

    /** Records whether any Minecraft session is online; starts or stops the helper accordingly. */
    @Synchronized
    fun setSessionsActive(active: Boolean) {
        sessionsActive = active
        apply()
    }

    /** Tears the helper down without touching [enabled] or session state. */
    @Synchronized
    fun stop() {
        // Session state is kept, so a later setSessionsActive(true) spawns a fresh helper.
        helper?.destroy()
        helper = null
    }

    private fun apply() {
        val wanted = enabled && sessionsActive
        if (wanted) {
            val current = helper
            // A helper that already exited, or never spawned, is replaced on every call while
            // still wanted; an unsupported OS or failed spawn leaves it null.
            if (current == null || !current.isAlive) {
                val cmd = command()
                helper = cmd?.let(spawn)
            }
        } else {
            stop()
        }
    }

    /** The command that makes the OS idle-prevent itself, exiting only when [pid] dies. */
    internal fun command(): List<String>? = when (os) {
        Os.MAC -> listOf("caffeinate", "-i", "-w", pid.toString())
        Os.WINDOWS -> listOf(
            "powershell", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden", "-Command",
            // ES_SYSTEM_REQUIRED (0x00000001) | ES_CONTINUOUS (0x80000000):
            // the thread states stay set until the thread or process exits.
            "\$t = Add-Type -PassThru -Name W -Namespace N -MemberDefinition " +
                "'[DllImport(\"kernel32.dll\")] public static extern uint SetThreadExecutionState(uint f);'; " +
                "\$null = \$t::SetThreadExecutionState(0x80000001); Wait-Process -Id $pid",
        )
        // The sleep inhibitor is held only while tail runs.
        Os.LINUX -> listOf(
            "systemd-inhibit", "--what=sleep:idle",
            "--who=ChatCraft Computer", "--why=A Minecraft session is online", "--mode=block",
            // `tail --pid=<pid> -f /dev/null` blocks until $pid exits.
            "tail", "--pid=$pid", "-f", "/dev/null",
        )
        null -> null
    }

    private companion object {
        const val KEY = "keepAwake"

        /**
         * Returns null when the command cannot start, for example when it is not installed, so
         * callers keep running without a helper.
         */
        fun spawnProcess(cmd: List<String>): Process? = try {
            ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
        } catch (_: IOException) {
            null
        }
    }
}
