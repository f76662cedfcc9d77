/*
 * Feeds BaiduResponseParser hand-written response bodies for one chunk that starts at offset 10.
 * It checks the verdict, hits, ids, message and categories the parser builds, and the errors it
 * throws.
 */
package priv.seventeen.artist.redact.cloud

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import priv.seventeen.artist.redact.api.ModerationHit
import priv.seventeen.artist.redact.api.ModerationSource
import priv.seventeen.artist.redact.api.ModerationVerdict

class BaiduResponseParserTest {

    // Code points a, 😀, b, 违, 禁 at UTF-16 offsets 0, 1, 3, 4, 5 of the chunk, which starts at 10.
    private val chunk = TextChunk("a😀b违禁", 10)

    /**
     * Every expected hit has the cloud source; only term, span, category and confidence vary.
     */
    private fun hit(term: String, start: Int, end: Int, category: String, confidence: Double) =
        ModerationHit(term, start, end, ModerationSource.BAIDU_CLOUD, category, confidence)

    @Test
    fun `word, model and legacy hits map code point ranges to UTF-16 offsets`() {
        val review = BaiduResponseParser.parse(
            """
            {"conclusionType": 2, "log_id": 7, "data": [{"type": 11, "subType": 2, "msg": "blocked", "hits": [{
              "probability": 0.5,
              "wordHitPositions": [{"keyword": "😀b", "label": "L", "positions": [[1, 2], [9, 9]]}],
              "modelHitPositions": [[3, 4, 0.9], [0, 0]],
              "words": ["违禁"]
            }]}]}
            """,
            chunk
        )
        // conclusionType 2 gives REJECT.
        assertEquals(ModerationVerdict.REJECT, review.verdict)
        // Positions count code points, inclusive at both ends: [1, 2] covers 😀b, UTF-16 1 to 4,
        // and the chunk start makes that 11 to 14, while [9, 9] lies past the chunk and yields
        // nothing. The model span [3, 4] with 0.9 becomes 14 to 16. [0, 0] has no third value, so
        // its hit a takes the probability 0.5. The legacy word 违禁 adds no second hit over that
        // span, only the word hit's category carries its label, and hits keep response order
        // rather than offset order.
        assertEquals(
            listOf(
                hit("😀b", 11, 14, "baidu:11/2/L", 0.5),
                hit("违禁", 14, 16, "baidu:11/2", 0.9),
                hit("a", 10, 11, "baidu:11/2", 0.5)
            ),
            review.hits
        )
        // log_id is kept as a string in externalIds, and msg becomes the message.
        assertEquals(listOf("7"), review.externalIds)
        assertEquals("blocked", review.message)
    }

    @Test
    fun `errors and unknown conclusions throw and unlocated hits flag the whole chunk`() {
        // An error_code body throws with that code, and an unknown conclusionType throws with -1.
        assertEquals(110L, assertThrows<BaiduApiException> { BaiduResponseParser.parse("""{"error_code": 110, "error_msg": "x"}""", chunk) }.errorCode)
        assertEquals(-1L, assertThrows<BaiduApiException> { BaiduResponseParser.parse("""{"conclusionType": 4}""", chunk) }.errorCode)

        val review = BaiduResponseParser.parse("""{"conclusionType": 3, "data": [{"type": 12, "subType": 0}, {"type": 5}]}""", chunk)
        assertEquals(ModerationVerdict.REVIEW, review.verdict)
        // An entry without hits flags the whole chunk, 10 to 16, with an empty term and NaN
        // confidence. Only one such hit is listed, while categories keep both entries, with a
        // missing subType written as -1.
        assertEquals(listOf(hit("", 10, 16, "baidu:12/0", Double.NaN)), review.hits)
        assertEquals(setOf("baidu:12/0", "baidu:5/-1"), review.categories)
    }
}
