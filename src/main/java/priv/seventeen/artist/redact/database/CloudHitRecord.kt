/*
 * Immutable record pairing a content hash and its text with a verdict and related string fields.
 */
package priv.seventeen.artist.redact.database

import priv.seventeen.artist.redact.dictionary.ContentHash

/**
 * As a data class, equality and hashing compare all seven fields, not just the hash.
 */
data class CloudHitRecord(
    val contentHash: ContentHash,
    val content: String,
    val verdict: String,
    val externalIds: String,
    val categoriesJson: String,
    val learnedTermsJson: String,
    val serverId: String,
)
