package alneto.chatcraft.agent

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * The master key lives in the OS keychain and is generated here on first use. Each OS is
 * reached through its CLI tool (security / secret-tool / DPAPI via PowerShell).
 */
internal class SecretStore(
        private val os: Os,
        private val dir: File,
        // optional stdin fed to the tool; secrets are passed this way rather than as arguments
        private val run: (cmd: List<String>, stdin: String?) -> ToolResult? = ::runTool
) {
    /**
     * Exit code and the tool's output; with runTool, out also holds stderr because the streams are
     * merged.
     */
    class ToolResult(val code: Int, val out: String)

    /**
     * The 32-byte key, or null when it can neither be loaded nor created and stored. A lookup that
     * failed, rather than found no key, gives null too, so a stored key is never replaced.
     */
    val masterKey: ByteArray? by lazy { try { load() ?: create() } catch (e: IOException) { null } }

    /**
     * No stored key, empty output, bad base64 or a decoded size other than 32 all yield null, so
     * masterKey falls through to create(). A tool that fails otherwise, or gives no answer, throws
     * an IOException.
     */
    private fun load(): ByteArray? =
            try {
                val out =
                        when (os) {
                            Os.MAC ->
                                    run(
                                                    listOf(
                                                            "security",
                                                            "find-generic-password",
                                                            "-a",
                                                            ACCOUNT,
                                                            "-s",
                                                            SERVICE,
                                                            "-w"
                                                    ),
                                                    null
                                            )
                                            .keyOutput { it.code == NOT_FOUND_MAC }
                            Os.LINUX ->
                                    run(
                                                    listOf(
                                                            "secret-tool",
                                                            "lookup",
                                                            "service",
                                                            SERVICE_ID,
                                                            "account",
                                                            ACCOUNT
                                                    ),
                                                    null
                                            )
                                            // a missing secret exits 1 and prints nothing
                                            .keyOutput { it.code == 1 && it.out.isBlank() }
                            Os.WINDOWS -> {
                                val file = File(dir, DPAPI_FILE)
                                if (file.isFile) {
                                    // The file holds the DPAPI-wrapped key as base64, which goes
                                    // to PowerShell on stdin.
                                    run(dpapi("Unprotect"), file.readText().trim()).keyOutput { false }
                                } else null
                            }
                        }
                // surrounding whitespace from the tool output is ignored
                out?.trim()?.ifEmpty { null }?.let { Base64.getDecoder().decode(it) }?.takeIf { it.size == 32 }
            } catch (e: IllegalArgumentException) {
                // Thrown by the Base64 decoder; malformed tool output counts as no stored key.
                null
            }

    /** Generates a new key and stores it; on macOS the key is read back before it counts
     *  as stored. Returns null when storing failed. */
    private fun create(): ByteArray? {
        // 32 random bytes encode to a 44-character base64 string, the form every backend stores.
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        val b64 = Base64.getEncoder().encodeToString(key)
        val stored =
                when (os) {
                    // MessageDigest.isEqual compares the read-back key with the generated one in
                    // constant time.
                    Os.MAC ->
                            // the command goes through `security -i` on stdin; the service
                            // name is quoted because it contains a space
                            run(
                                            listOf("security", "-i"),
                                            "add-generic-password -U -a $ACCOUNT -s \"$SERVICE\" -w $b64\n"
                                    )
                                    ?.code == 0 && load()?.let { MessageDigest.isEqual(it, key) } == true
                    // success is judged by the exit code alone
                    Os.LINUX ->
                            run(
                                            listOf(
                                                    "secret-tool",
                                                    "store",
                                                    "--label=$SERVICE",
                                                    "service",
                                                    SERVICE_ID,
                                                    "account",
                                                    ACCOUNT
                                            ),
                                            b64
                                    )
                                    ?.code == 0
                    Os.WINDOWS -> {
                        val wrapped = run(dpapi("Protect"), b64)
                        // Blank output counts as failure, so the file is written only when
                        // wrapping produced something.
                        if (wrapped?.code == 0 && wrapped.out.isNotBlank()) {
                            dir.mkdirs()
                            AgentIdentity.writePrivate(
                                    File(dir, DPAPI_FILE),
                                    wrapped.out.trim().toByteArray()
                            )
                            true
                        } else false
                    }
                }
        // An unstored key is dropped rather than returned. lazy caches the null too, so this
        // instance never retries.
        return if (stored) key else null
    }

    /** The output of a lookup that succeeded; null when [missing] says no key is stored. */
    private fun ToolResult?.keyOutput(missing: (ToolResult) -> Boolean): String? = when {
        this == null -> throw IOException("the keychain tool gave no answer")
        code == 0 -> out
        missing(this) -> null
        else -> throw IOException("the keychain lookup failed: $out")
    }

    /**
     * op becomes the ProtectedData method name, "Protect" or "Unprotect". The CurrentUser scope
     * means only the same Windows user can unwrap the file.
     */
    private fun dpapi(op: String): List<String> =
            listOf(
                    "powershell",
                    "-NoProfile",
                    "-NonInteractive",
                    "-Command",
                    // reads base64 from stdin, writes the base64 result to stdout
                    "Add-Type -AssemblyName System.Security; " +
                            "\$b = [Convert]::FromBase64String([Console]::In.ReadToEnd().Trim()); " +
                            "[Convert]::ToBase64String([Security.Cryptography.ProtectedData]::$op(" +
                            "\$b, \$null, 'CurrentUser'))"
            )

    companion object {
        // Changing SERVICE, SERVICE_ID or ACCOUNT makes load() miss the existing entry, so a fresh
        // key would be created.
        private const val SERVICE = "ChatCraft Computer"
        private const val SERVICE_ID = "chatcraft-computer"
        private const val ACCOUNT = "master-key"
        private const val DPAPI_FILE = "master-key.dpapi"
        /** The exit code of `security find-generic-password` when no such item exists. */
        private const val NOT_FOUND_MAC = 44

        /** Production wiring; null when this OS has no wrapper implemented. */
        fun forThisComputer(dir: File): SecretStore? = Os.current()?.let { SecretStore(it, dir) }

        private fun runTool(cmd: List<String>, stdin: String?): ToolResult? =
                try {
                    // stderr is merged into stdout, so error text can appear in ToolResult.out.
                    val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
                    // stdin is written and closed first; output is read once the tool exits
                    // within the timeout
                    p.outputStream.use { os -> stdin?.let { os.write(it.toByteArray()) } }
                    // A tool still running after 20 seconds is killed and reported as null, the
                    // same as a failure.
                    if (!p.waitFor(20, TimeUnit.SECONDS)) {
                        p.destroyForcibly()
                        null
                    } else ToolResult(p.exitValue(), p.inputStream.readBytes().toString(Charsets.UTF_8))
                } catch (e: IOException) {
                    // An IOException, such as a tool that is not installed, also yields null.
                    null
                }
    }
}
