package alneto.chatcraft.remote

import java.nio.ByteBuffer

/** Binary relay frames: a 4-byte big-endian channel number, then the channel's payload bytes. */
object RelayFrames {
    fun data(ch: Int, bytes: ByteArray): ByteArray = ByteBuffer.allocate(4 + bytes.size).putInt(ch).put(bytes).array()

    /** (channel, payload), or null when the frame is too short to carry a channel number. */
    fun parse(frame: ByteArray): Pair<Int, ByteArray>? =
        if (frame.size < 4) null else ByteBuffer.wrap(frame).int to frame.copyOfRange(4, frame.size)
}
