/*
 * Carries one term's raw value with its category and source labels.
 */
package priv.seventeen.artist.redact.dictionary

data class DictionaryTerm(
    val value: String,
    val category: String,
    val source: String
)
