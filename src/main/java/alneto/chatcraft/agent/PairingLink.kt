package alneto.chatcraft.agent

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.net.URI
import java.net.URLEncoder

/**
 * Builds the `chatcraft://pair?...` deep link a pairing QR encodes and renders it for a terminal.
 */
object PairingLink {

    /** The deep link a pairing QR encodes. `r` is the relay host, with the port when the URL has one. */
    fun build(relayUrl: String, slot: String, pairSecret: String, agentName: String): String {
        val uri = URI.create(relayUrl)
        // URI.port is -1 when the URL names no port, so the host goes in alone; with one, it
        // becomes host:port.
        val host = if (uri.port > 0) "${uri.host}:${uri.port}" else uri.host
        // Only r and n are percent-encoded; s and k are inserted as given.
        return "chatcraft://pair?v=1&r=${enc(host)}&s=$slot&k=$pairSecret&n=${enc(agentName)}"
    }

    /**
     * Renders a QR code for [text] as block characters, two module rows per text line.
     */
    fun ascii(text: String): String {
        // A requested size of 0 makes the matrix one cell per QR module, which the text rendering
        // relies on. The margin keeps a 2-module quiet zone.
        val matrix = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2),
        )
        return buildString {
            var y = 0
            while (y < matrix.height) {
                for (x in 0 until matrix.width) {
                    val dark = matrix[x, y]
                    // When the height is odd, the last row has no row below it, so that half is
                    // drawn light.
                    val below = y + 1 < matrix.height && matrix[x, y + 1]
                    append(
                        when {
                            dark && below -> '\u2588' // full block
                            dark -> '\u2580' //   upper half
                            below -> '\u2584' //   lower half
                            else -> ' '
                        },
                    )
                }
                appendLine()
                // Each text line covers two module rows.
                y += 2
            }
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
}
