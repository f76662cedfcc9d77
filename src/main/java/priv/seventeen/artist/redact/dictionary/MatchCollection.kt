/*
 * Matches from one scan, with a flag that further hits went unreported.
 */
package priv.seventeen.artist.redact.dictionary

data class MatchCollection(
    val matches: List<DictionaryMatch>,
    val truncated: Boolean
)
