/*
 * Pairs a dictionary row id with its term, for incremental paging.
 */
package priv.seventeen.artist.redact.database

import priv.seventeen.artist.redact.dictionary.DictionaryTerm

data class StoredTerm(
    val id: Long,
    val term: DictionaryTerm
)
