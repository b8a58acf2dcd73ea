package alneto.chatcraft.agent

import java.io.File

/**
 * Opt-in "Launch at Login": macOS LaunchAgent plist, Linux XDG autostart `.desktop`, Windows registry Run key.
 * The launcher is started with `--no-open`. Store builds: unsupported.
 */
class Autostart(
    private val os: Os,
    private val launcher: String,
    private val home: File,
    private val run: (List<String>) -> Int = ::runCommand,
) {
    companion object {
        private const val NAME = "ChatCraft Computer"
        private const val MAC_LABEL = "app.chatcraft.computer"
        private const val ARG = "--no-open"
        private const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"

        /** The relevant interface for THIS computer, or null when unsupported (Store build / not packaged / unknown OS). */
        fun forThisComputer(): Autostart? {
            if (StoreBuild.active) return null
            // Only packaged launches set this property, so a run that is not packaged gets null
            // and autostart is reported unsupported.
            val launcher = System.getProperty("jpackage.app-path") ?: return null
            val os = Os.current() ?: return null
            return Autostart(os, launcher, File(System.getProperty("user.home")))
        }

        /**
         * Output is drained before waitFor so a full pipe cannot stall the child; any launch
         * failure returns -1, which isEnabled reads as off.
         */
        private fun runCommand(cmd: List<String>): Int = try {
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            p.inputStream.readBytes()
            p.waitFor()
        } catch (_: Exception) {
            -1
        }
    }

    /**
     * Windows has no file, and a null entry routes isEnabled and setEnabled to the registry Run
     * key.
     */
    private val entry: File? = when (os) {
        Os.MAC -> File(home, "Library/LaunchAgents/$MAC_LABEL.plist")
        // XDG_CONFIG_HOME falls back to ~/.config when it is unset.
        Os.LINUX -> File(File(System.getenv("XDG_CONFIG_HOME") ?: "$home/.config"), "autostart/chatcraft-computer.desktop")
        Os.WINDOWS -> null
    }

    fun isEnabled(): Boolean {
        entry?.let { return it.isFile }
        return run(listOf("reg", "query", RUN_KEY, "/v", NAME)) == 0
    }

    fun setEnabled(on: Boolean) {
        val entry = this.entry
        if (entry == null && on) {
            // The launcher path is quoted so spaces stay in one argument, and /f overwrites an
            // existing value without a prompt.
            run(listOf("reg", "add", RUN_KEY, "/v", NAME, "/t", "REG_SZ", "/d", "\"$launcher\" $ARG", "/f"))
            return
        }
        if (entry == null) {
            run(listOf("reg", "delete", RUN_KEY, "/v", NAME, "/f"))
            return
        }
        if (on) {
            // The LaunchAgents or autostart folder may not exist yet.
            entry.parentFile.mkdirs()
            entry.writeText(if (os == Os.MAC) plist() else desktopEntry())
        } else {
            // Deleting a file that is already absent just returns false, so turning this off twice
            // does no harm.
            entry.delete()
        }
    }

    internal fun plist(): String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" " +
            "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\"><dict>\n" +
            "<key>Label</key><string>$MAC_LABEL</string>\n" +
            "<key>ProgramArguments</key><array><string>${xml(launcher)}</string><string>$ARG</string></array>\n" +
            "<key>RunAtLoad</key><true/>\n</dict></plist>\n"

    internal fun desktopEntry(): String {
        // Freedesktop Exec must have the executable path DOUBLE-quoted; ` $ \ as well as " are escape chars
        // inside those quotes, so escape all four (an unbalanced quote makes Exec unparseable).
        val quoted = "\"" + launcher.replace(Regex("[\"`$\\\\]")) { "\\${it.value}" } + "\""
        return "[Desktop Entry]\nType=Application\nName=$NAME\nExec=$quoted $ARG\nTerminal=false\n"
    }

    /**
     * & is replaced first, so the entities added after it are not escaped again.
     */
    private fun xml(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
