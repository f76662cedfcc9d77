/*
 * Overall decision of one check; ERROR is its own outcome, separate from PASS.
 */
package priv.seventeen.artist.redact.api

enum class ModerationVerdict {
    PASS,
    REJECT,
    REVIEW,
    ERROR
}
