/*
 * Pairs a cloud hit's row id with its content hash, for paging.
 */
package priv.seventeen.artist.redact.database

import priv.seventeen.artist.redact.dictionary.ContentHash

data class StoredHash(
    val id: Long,
    val hash: ContentHash
)
