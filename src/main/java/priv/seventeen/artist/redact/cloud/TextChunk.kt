/*
 * Holds a slice of the input text and its UTF-16 start offset in that text.
 */
package priv.seventeen.artist.redact.cloud

data class TextChunk(
    val text: String,
    val startUtf16: Int,
)
