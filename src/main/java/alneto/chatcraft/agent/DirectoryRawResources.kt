package alneto.chatcraft.agent

import java.io.File
import java.io.InputStream

import alneto.chatcraft.client.RawResources

/** Reads raw-folder assets from a plain directory. */
class DirectoryRawResources(private val dir: File) : RawResources {
    private val files: Map<String, File> by lazy {
        // listFiles returns null for a missing dir, which leaves the map empty and makes every
        // open fail.
        val byStem = dir.listFiles()?.associateBy { it.name.substringBeforeLast('.') }
        // allow a file to be addressed by its FULL filename too
        byStem.orEmpty() + dir.listFiles()?.associateBy { it.name }.orEmpty()
    }

    /**
     * An absent name throws IllegalArgumentException naming both the resource and the directory.
     */
    override fun open(name: String): InputStream = requireNotNull(files[name]) { "Missing raw resource $name in $dir" }.inputStream()
}
