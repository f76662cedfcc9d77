package priv.seventeen.artist.redact.dictionary

/**
 * Normalization shared by dictionary terms and scanned text. It folds full-width forms and the
 * ideographic space, can lower case by Unicode code point and can remove whitespace, separators
 * and punctuation.
 */
class TextNormalizer(
    private val caseSensitive: Boolean,
    private val ignoreSeparators: Boolean
) {
    /** Returns null when [input] should be removed from the indexed representation. */
    fun normalizeCodePoint(input: Int): Int? {
        // Full-width forms 0xFF01..0xFF5E map to 0x21..0x7E, so 0xFF21 becomes 0x41. The
        // ideographic space becomes a plain space, which is then dropped if separators are
        // ignored.
        val folded = when (input) {
            in 0xFF01..0xFF5E -> input - 0xFEE0
            0x3000 -> 0x20
            else -> input
        }
        // Lower-casing runs after folding, so full-width letters match their lower-case ASCII
        // forms.
        val flattened = if (caseSensitive) folded else Character.toLowerCase(folded)
        return if (ignoreSeparators && isSeparator(flattened)) null else flattened
    }

    /**
     * Text is walked by code point so surrogate pairs stay whole. Removed code points shorten the
     * result, so its offsets differ from the input's.
     */
    fun normalizeToString(input: String): String = buildString(input.length) {
        var index = 0
        while (index < input.length) {
            val codePoint = input.codePointAt(index)
            normalizeCodePoint(codePoint)?.let(::appendCodePoint)
            index += Character.charCount(codePoint)
        }
    }

    fun normalizeToCodePoints(input: String): IntArray = normalizeToString(input).codePoints().toArray()

    private fun isSeparator(codePoint: Int): Boolean {
        // This also catches tab and newline, which are control characters rather than space
        // separators.
        if (Character.isWhitespace(codePoint)) return true
        return when (Character.getType(codePoint).toByte()) {
            Character.SPACE_SEPARATOR,
            Character.LINE_SEPARATOR,
            Character.PARAGRAPH_SEPARATOR,
            Character.CONNECTOR_PUNCTUATION,
            Character.DASH_PUNCTUATION,
            Character.START_PUNCTUATION,
            Character.END_PUNCTUATION,
            Character.INITIAL_QUOTE_PUNCTUATION,
            Character.FINAL_QUOTE_PUNCTUATION,
            Character.OTHER_PUNCTUATION -> true
            else -> false
        }
    }
}
