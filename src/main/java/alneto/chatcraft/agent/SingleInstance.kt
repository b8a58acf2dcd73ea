package alneto.chatcraft.agent

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/**
 * One agent per directory: an advisory lock on a file in the agent directory, released
 * by the OS when the process dies.
 *
 * The running instance publishes its status-page URL next to the lock so a second launch
 * can find and open it.
 */
internal class SingleInstance private constructor(
        private val file: RandomAccessFile,
        private val lock: FileLock,
        private val urlFile: File
) {
    /**
     * Files.createFile fails on an existing file, hence the delete first. The URL carries a token,
     * so the file is owner-only where POSIX permissions exist.
     */
    fun publishPageUrl(url: String) {
        // recreated with owner-only permissions; plain creation where POSIX attributes
        // are unsupported
        urlFile.delete()
        val path = urlFile.toPath()
        try {
            Files.createFile(
                    path,
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))
            )
        } catch (e: UnsupportedOperationException) {
            Files.createFile(path)
        }
        // writeText keeps the permissions set when the file was created.
        urlFile.writeText(url)
    }

    fun release() {
        lock.release()
        file.close()
    }

    companion object {
        /** Held lock, or null when another agent already holds it. */
        fun acquire(dir: File): SingleInstance? {
            dir.mkdirs()
            val urlFile = File(dir, URL_FILE)
            // Mode "rw" creates the lock file if it is missing.
            val file = RandomAccessFile(File(dir, FILE), "rw")
            // a lock already held within this JVM also counts as "already running"
            val lock =
                    try {
                        file.channel.tryLock()
                    } catch (e: OverlappingFileLockException) {
                        null
                    }
            if (lock == null) {
                file.close()
                return null
            }
            // a dead predecessor's URL must not outlive its lock
            urlFile.delete()
            return SingleInstance(file, lock, urlFile)
        }

        /** Asks a running agent to reveal its own window; true only when it answers 204. */
        fun showRunning(pageUrl: String): Boolean =
                try {
                    val url = URI(pageUrl.replace("/?t=", "/show?t=")).toURL()
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 2000
                    conn.readTimeout = 2000
                    // Reading responseCode sends the request. Any other status, or no reply within
                    // 2 seconds, gives false.
                    conn.responseCode == 204
                } catch (e: IOException) {
                    false
                }

        /** The published URL of a live agent, if any (briefly waits for one that may not
         *  have published yet). */
        fun runningPageUrl(dir: File, waitMs: Long = 3000): String? {
            val urlFile = File(dir, URL_FILE)
            val deadline = System.currentTimeMillis() + waitMs
            while (true) {
                if (urlFile.isFile) {
                    val url = urlFile.readText()
                    // Only loopback URLs count. An empty or partly written file is skipped and
                    // read again until the deadline.
                    if (url.startsWith("http://127.0.0.1:")) return url
                }
                if (System.currentTimeMillis() >= deadline) return null
                // With the default 3000 ms, this polls about 30 times.
                Thread.sleep(100)
            }
        }

        private const val FILE = "agent.lock"
        private const val URL_FILE = "page-url"
    }
}
