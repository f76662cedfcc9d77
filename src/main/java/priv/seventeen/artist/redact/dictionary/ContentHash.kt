/*
 * Holds a SHA-256 digest as four longs so it can be compared and hashed as a data class. ofText
 * hashes the UTF-8 bytes of a string, fromBytes splits a 32-byte digest big-endian, and
 * toByteArray rebuilds the same 32 bytes.
 */
package priv.seventeen.artist.redact.dictionary

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * SHA-256 value stored as four big-endian longs.
 */
data class ContentHash(
    val a: Long,
    val b: Long,
    val c: Long,
    val d: Long,
) {
    fun toByteArray(): ByteArray =
        ByteArray(32).also { output ->
            writeLong(output, 0, a)
            writeLong(output, 8, b)
            writeLong(output, 16, c)
            writeLong(output, 24, d)
        }

    companion object {
        /**
         * MessageDigest keeps internal state, so each thread gets its own instance; digest()
         * resets it for the next call.
         */
        private val digests = ThreadLocal.withInitial { MessageDigest.getInstance("SHA-256") }

        fun ofText(text: String): ContentHash {
            val digest = digests.get()
            return fromBytes(digest.digest(text.toByteArray(StandardCharsets.UTF_8)))
        }

        fun fromBytes(bytes: ByteArray): ContentHash {
            // Only a 32-byte array is accepted, since each of the four fields takes exactly 8
            // bytes.
            require(bytes.size == 32) { "SHA-256 value must contain 32 bytes" }
            return ContentHash(
                a = readLong(bytes, 0),
                b = readLong(bytes, 8),
                c = readLong(bytes, 16),
                d = readLong(bytes, 24),
            )
        }

        private fun readLong(bytes: ByteArray, offset: Int): Long {
            var value = 0L
            for (index in offset until offset + 8) {
                // The mask stops sign extension: byte 0xFF becomes -1 as a Long, and 255 after
                // masking.
                value = (value shl 8) or (bytes[index].toLong() and 0xFFL)
            }
            return value
        }

        private fun writeLong(bytes: ByteArray, offset: Int, value: Long) {
            for (index in 0 until 8) {
                // Writes the top byte first, index 0 taking bits 56 to 63, matching readLong's
                // order; toByte keeps the low 8 bits.
                bytes[offset + index] = (value ushr (56 - index * 8)).toByte()
            }
        }
    }
}
