/*
 * One matched term span; init rejects negative starts or ends before starts, but accepts empty
 * spans such as 3..3.
 */
package priv.seventeen.artist.redact.api

data class ModerationHit(
    val term: String,
    val startInclusive: Int,
    val endExclusive: Int,
    val source: ModerationSource,
    val category: String,
    val confidence: Double
) {
    init {
        require(startInclusive in 0..endExclusive) { "Invalid hit range: $startInclusive..$endExclusive" }
    }
}
