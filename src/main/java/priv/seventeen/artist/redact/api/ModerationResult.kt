/*
 * Outcome of one check: verdict, violation flag, hits, cloud and truncation flags, message and
 * external id.
 */
package priv.seventeen.artist.redact.api

data class ModerationResult(
    val verdict: ModerationVerdict,
    val isViolation: Boolean,
    val hits: List<ModerationHit>,
    val isCloudUsed: Boolean,
    val isTruncated: Boolean,
    val message: String,
    val externalId: String
)
