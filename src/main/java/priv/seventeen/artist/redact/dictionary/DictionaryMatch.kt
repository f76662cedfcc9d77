package priv.seventeen.artist.redact.dictionary

/** A dictionary term found between the given start and end offsets of the scanned text. */
data class DictionaryMatch(
    val term: DictionaryTerm,
    val startInclusive: Int,
    val endExclusive: Int
)
