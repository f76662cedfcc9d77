/*
 * Indexes dictionary terms by normalized form and serves queries through a base and a delta
 * Aho-Corasick matcher, published together as one immutable Snapshot. Synchronized writers update
 * allTerms and deltaTerms, build replacement matchers, then swap the snapshot. Readers read the
 * snapshot once per call without locking, so each call sees a consistent pair. In sanitize, a
 * whole-text hit in exactContents wins over the matchers.
 */
package priv.seventeen.artist.redact.dictionary

import java.util.concurrent.atomic.AtomicReference

/**
 * Thread-safe dictionary facade. Readers see an immutable Aho snapshot; updates prepare a complete
 * replacement matcher before publishing it atomically.
 */
class DictionaryManager(
    val normalizer: TextNormalizer,
    private val maxReportedHits: Int,
    private val deltaRebuildThreshold: Int,
    exactCacheSize: Int
) {
    /**
     * Keyed by normalized value, and the first term seen for a key is kept. This map is guarded by
     * this object's monitor.
     */
    private val allTerms = LinkedHashMap<String, DictionaryTerm>()
    /**
     * Terms added since the last full build, each also present in allTerms; the delta matcher is
     * rebuilt from all of them.
     */
    private val deltaTerms = mutableListOf<DictionaryTerm>()
    private val snapshot = AtomicReference(
        Snapshot(
            base = AhoCorasickMatcher.empty(normalizer),
            delta = AhoCorasickMatcher.empty(normalizer)
        )
    )

    val exactContents = ExactContentCache(exactCacheSize)

    /** Replaces the local base dictionary; terms that normalize to an empty key are skipped. */
    @Synchronized
    fun replaceAll(terms: Collection<DictionaryTerm>) {
        allTerms.clear()
        terms.forEach { term ->
            val normalized = normalizer.normalizeToString(term.value)
            if (normalized.isNotEmpty()) {
                allTerms.putIfAbsent(normalized, term)
            }
        }
        // The new base holds every term, so pending delta terms are dropped.
        deltaTerms.clear()
        snapshot.set(
            Snapshot(
                base = AhoCorasickMatcher.build(allTerms.values, normalizer),
                delta = AhoCorasickMatcher.empty(normalizer)
            )
        )
    }

    /** Adds newly learned terms and returns those that were genuinely enabled. Full rebuilds are
     * amortized behind [deltaRebuildThreshold]; small deltas avoid re-walking a large base trie.
     */
    @Synchronized
    fun addTerms(terms: Collection<DictionaryTerm>): List<DictionaryTerm> {
        val added = mutableListOf<DictionaryTerm>()
        terms.forEach { term ->
            val normalized = normalizer.normalizeToString(term.value)
            // putIfAbsent returns null only for a new key, so known terms and duplicates within
            // the batch are neither queued nor returned.
            if (normalized.isNotEmpty() && allTerms.putIfAbsent(normalized, term) == null) {
                deltaTerms += term
                added += term
            }
        }
        if (added.isEmpty()) return emptyList()

        val current = snapshot.get()
        // With a threshold of 3 and two pending terms, one more new term triggers a full base
        // rebuild and empties the delta; otherwise only the delta matcher is rebuilt.
        if (deltaTerms.size >= deltaRebuildThreshold) {
            snapshot.set(
                Snapshot(
                    base = AhoCorasickMatcher.build(allTerms.values, normalizer),
                    delta = AhoCorasickMatcher.empty(normalizer)
                )
            )
            deltaTerms.clear()
        } else {
            snapshot.set(current.copy(delta = AhoCorasickMatcher.build(deltaTerms, normalizer)))
        }
        return added
    }

    fun contains(text: String): Boolean =
        snapshot.get().let { current -> current.base.contains(text) || current.delta.contains(text) } ||
            exactContents.contains(text)

    /**
     * Base matches precede delta matches, so the combined list is not ordered by position across
     * the two.
     */
    fun findAll(text: String): MatchCollection {
        val current = snapshot.get()
        val base = current.base.findAll(text, maxReportedHits)
        if (base.truncated) return base
        // The base filled the limit without truncation, so a delta hit can only mark the result
        // truncated.
        if (base.matches.size >= maxReportedHits) {
            return if (current.delta.contains(text)) MatchCollection(base.matches, true) else base
        }

        val remaining = maxReportedHits - base.matches.size
        val delta = current.delta.findAll(text, remaining)
        if (delta.matches.isEmpty()) return base
        return MatchCollection(base.matches + delta.matches, delta.truncated)
    }

    fun isExactCloudHit(text: String): Boolean = exactContents.contains(text)

    /**
     * One-pass masking using a coverage difference array.
     */
    fun sanitize(text: String, replacement: String): String {
        if (text.isEmpty()) return text
        // A hit in the whole-text cache replaces the entire text, even where dictionary terms
        // match in it, since the cache keeps no positions of what the cloud flagged.
        if (exactContents.contains(text)) return replacement
        // Index i is covered when the sum of cover[0..i] is above zero; the extra slot takes marks
        // at the text's end.
        val cover = IntArray(text.length + 1)
        val current = snapshot.get()
        current.base.markCoverage(text, cover)
        current.delta.markCoverage(text, cover)

        var coverageCount = 0
        var cleanStart = 0
        var maskStart = -1
        var changed = false
        val output = StringBuilder(text.length)
        // Each maximal covered run becomes one replacement. With +1 at 1 and 2 and -1 at 3 and 5
        // in "abcdef", the sums stay positive over 1..4, giving "a", the replacement, then "f".
        for (index in text.indices) {
            val wasCovered = coverageCount > 0
            coverageCount += cover[index]
            val isCovered = coverageCount > 0
            if (!wasCovered && isCovered) maskStart = index
            if (wasCovered && !isCovered) {
                output.append(text, cleanStart, maskStart)
                output.append(replacement)
                cleanStart = index
                changed = true
                maskStart = -1
            }
        }
        coverageCount += cover[text.length]
        if (maskStart >= 0) {
            output.append(text, cleanStart, maskStart)
            output.append(replacement)
            cleanStart = text.length
            changed = true
        }
        // Returns the input itself when nothing was masked.
        if (!changed) return text
        output.append(text, cleanStart, text.length)
        return output.toString()
    }

    @Synchronized
    fun termCount(): Int = allTerms.size

    fun stateCount(): Int = snapshot.get().let { it.base.stateCount + it.delta.stateCount }

    private data class Snapshot(
        val base: AhoCorasickMatcher,
        val delta: AhoCorasickMatcher
    )
}
