/*
 * Checks how Utf8Chunker cuts text into chunks under a UTF-8 byte limit, with chunk offsets in
 * UTF-16 units.
 */
package priv.seventeen.artist.redact.cloud

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class Utf8ChunkerTest {

    // UTF-8 bytes: a 1, b 1, 😀 4, c 1, d 1.
    private val text = "ab😀cd"

    @Test
    fun `chunks keep to the byte limit, never split a surrogate pair and overlap by code points`() {
        // At 4 bytes, ab plus the 4-byte 😀 would need 6, so 😀 gets its own chunk at offset 2 and
        // cd starts at 4.
        assertEquals(
            listOf(TextChunk("ab", 0), TextChunk("😀", 2), TextChunk("cd", 4)),
            Utf8Chunker.split(text, maxBytes = 4, maxChunks = 3, overlapCodePoints = 0)
        )
        // At 6 bytes ab😀 fits whole, and with an overlap of one code point the next chunk starts
        // back at 😀, offset 2.
        assertEquals(
            listOf(TextChunk("ab😀", 0), TextChunk("😀cd", 2)),
            Utf8Chunker.split(text, maxBytes = 6, maxChunks = 3, overlapCodePoints = 1)
        )
        // An empty text gives no chunks at all.
        assertEquals(emptyList<TextChunk>(), Utf8Chunker.split("", maxBytes = 4, maxChunks = 1, overlapCodePoints = 0))
    }

    @Test
    fun `a text needing more than maxChunks chunks is refused`() {
        // The same text needs three 4-byte chunks, one more than allowed.
        assertThrows<IllegalArgumentException> { Utf8Chunker.split(text, maxBytes = 4, maxChunks = 2, overlapCodePoints = 0) }
    }
}
