/*
 * Holds the merged moderation result: verdict, matched hits, distinct categories, IDs from the
 * service and a joined message.
 */
package priv.seventeen.artist.redact.cloud

import priv.seventeen.artist.redact.api.ModerationHit
import priv.seventeen.artist.redact.api.ModerationVerdict

data class CloudReview(
    val verdict: ModerationVerdict,
    val hits: List<ModerationHit>,
    val categories: Set<String>,
    val externalIds: List<String>,
    val message: String,
)
