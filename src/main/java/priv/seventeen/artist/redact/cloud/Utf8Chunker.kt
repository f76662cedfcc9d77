/*
 * Cuts a string into pieces whose UTF-8 encoding fits a byte limit without splitting a code point,
 * and can overlap neighbouring pieces by a few code points. Each piece records its UTF-16 start,
 * so positions within a piece can be mapped back to the full text.
 */
package priv.seventeen.artist.redact.cloud

object Utf8Chunker {
    fun split(
        text: String,
        maxBytes: Int,
        maxChunks: Int,
        overlapCodePoints: Int,
    ): List<TextChunk> {
        // At least 4 bytes are required so that any single code point fits.
        require(maxBytes >= 4)
        require(maxChunks > 0)
        require(overlapCodePoints >= 0)
        if (text.isEmpty()) return emptyList()

        val chunks = mutableListOf<TextChunk>()
        var start = 0
        while (start < text.length) {
            // Text that would need more than maxChunks pieces is rejected, not truncated.
            if (chunks.size >= maxChunks) {
                throw IllegalArgumentException("Text exceeds cloud limit: more than $maxChunks chunks of $maxBytes UTF-8 bytes")
            }

            var end = start
            var bytes = 0
            var codePoints = 0
            while (end < text.length) {
                val codePoint = text.codePointAt(end)
                val width = utf8Length(codePoint)
                if (bytes + width > maxBytes) break
                bytes += width
                end += Character.charCount(codePoint)
                codePoints += 1
            }

            if (end == start) {
                throw IllegalArgumentException("maxBytes=$maxBytes cannot hold the next Unicode code point")
            }

            chunks += TextChunk(text = text.substring(start, end), startUtf16 = start)
            if (end >= text.length) break

            // Step back a few code points so neighbouring chunks overlap, always moving forward.
            val usableOverlap = minOf(overlapCodePoints, (codePoints - 1).coerceAtLeast(0))
            // Example with maxBytes 4, overlap 1 and text aé中: the first chunk is aé (3 bytes, 2
            // code points), and start steps back one code point to é. The next chunk is é alone,
            // because adding 中 would need 5 bytes. Its single code point allows no overlap, so
            // start moves to its end and 中 becomes the last chunk.
            var nextStart = end
            repeat(usableOverlap) {
                nextStart = text.offsetByCodePoints(nextStart, -1)
            }
            start = if (nextStart > start) nextStart else end
        }
        return chunks
    }

    /**
     * These are the standard UTF-8 widths by code point range; a lone surrogate counts as 3 bytes.
     */
    private fun utf8Length(codePoint: Int): Int = when {
        codePoint <= 0x7F -> 1
        codePoint <= 0x7FF -> 2
        codePoint <= 0xFFFF -> 3
        else -> 4
    }
}
