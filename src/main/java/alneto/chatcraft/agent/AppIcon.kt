package alneto.chatcraft.agent

import java.awt.image.BufferedImage

import javax.imageio.ImageIO

/** The application icon bundled as `/icon.png`, or null when it cannot be read. */
object AppIcon {
    /**
     * Read once; a failed read is also cached as null.
     */
    val image: BufferedImage? by lazy {
        try {
            AppIcon::class.java.getResourceAsStream("/icon.png")?.use { ImageIO.read(it) }
        } catch (e: Exception) {
            null
        }
    }
}
