/*
 * Finds dictionary terms in text with an Aho-Corasick automaton built over normalized Unicode code
 * points; code points the normalizer maps to null are skipped, so a term can match across them.
 * The companion's build turns the terms into a trie, then fills fail links, output links and each
 * state's longest output in breadth-first order. The three search methods share one walk: advance
 * follows fail links for each normalized symbol, and the end of a match is mapped back to original
 * char offsets through a table of normalized positions. Instances are not changed after build.
 */
package priv.seventeen.artist.redact.dictionary

import java.util.ArrayDeque

/**
 * Every IntArray except termLengths is indexed by state, with state 0 as the root; terminal and
 * bestOutput hold a term index or -1, outputLink holds a state or -1, and termLengths is indexed
 * by term and counts normalized code points.
 */
internal class AhoCorasickMatcher private constructor(
    private val normalizer: TextNormalizer,
    private val terms: Array<DictionaryTerm>,
    private val termLengths: IntArray,
    private val fail: IntArray,
    private val outputLink: IntArray,
    private val terminal: IntArray,
    private val bestOutput: IntArray,
    private val transitions: LongIntHashMap
) {

    val termCount: Int get() = terms.size
    val stateCount: Int get() = fail.size

    /**
     * Stops at the first position where any term ends, because bestOutput is non-negative exactly
     * when the state or its output-link chain ends a term.
     */
    fun contains(text: String): Boolean {
        var state = 0
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            index += Character.charCount(codePoint)
            // A null result drops the code point, so it neither advances nor resets the automaton.
            val normalized = normalizer.normalizeCodePoint(codePoint) ?: continue
            state = advance(state, normalized)
            if (bestOutput[state] >= 0) return true
        }
        return false
    }

    /**
     * Reports every occurrence, overlaps included, in order of end position and, at one end, from
     * the state's own term down its output-link chain; offsets are char indices into the original
     * text.
     */
    fun findAll(text: String, limit: Int): MatchCollection {
        require(limit > 0) { "limit must be positive" }
        // Sized by code points, so there is room even when none is dropped; dropped code points
        // get no slot.
        val normalizedIndexToOriginal = IntArray(text.codePointCount(0, text.length))
        val matches = ArrayList<DictionaryMatch>(minOf(limit, 64))
        var normalizedIndex = 0
        var originalIndex = 0
        var state = 0

        while (originalIndex < text.length) {
            val codePoint = text.codePointAt(originalIndex)
            val width = Character.charCount(codePoint)
            val normalized = normalizer.normalizeCodePoint(codePoint)
            if (normalized == null) {
                originalIndex += width
                continue
            }
            // Records where this kept code point starts in the original string, so a match start
            // can be mapped back later.
            normalizedIndexToOriginal[normalizedIndex] = originalIndex
            state = advance(state, normalized)

            // The walk begins with the state's own term if it has one, otherwise with the nearest
            // suffix state that ends a term.
            var outputState = if (terminal[state] >= 0) state else outputLink[state]
            while (outputState >= 0) {
                val termIndex = terminal[outputState]
                // Every output reached here is a term ending at the current position.
                val startNormalized = normalizedIndex - termLengths[termIndex] + 1
                if (startNormalized >= 0) {
                    // The check comes before the add, so truncated = true means at least one more
                    // match existed past the limit; with limit 1, terms "a" and "ab" and text
                    // "ab", "a" is returned and the "ab" hit sets the flag.
                    if (matches.size >= limit) return MatchCollection(matches, truncated = true)
                    matches.add(
                        DictionaryMatch(
                            term = terms[termIndex],
                            startInclusive = normalizedIndexToOriginal[startNormalized],
                            endExclusive = originalIndex + width,
                        )
                    )
                }
                // Each link points to a strictly shorter suffix state, so the chain ends at -1.
                outputState = outputLink[outputState]
            }

            normalizedIndex++
            originalIndex += width
        }
        return MatchCollection(matches, truncated = false)
    }

    /**
     * Adds +1 at the start and -1 at the end of the longest term ending at each position into a
     * difference array; a caller's running sum over it then gives how many such matches cover each
     * char.
     */
    fun markCoverage(text: String, difference: IntArray) {
        // The extra slot is needed because a match ending at the last char writes its -1 at index
        // text.length.
        require(difference.size >= text.length + 1)
        val normalizedIndexToOriginal = IntArray(text.codePointCount(0, text.length))
        var normalizedIndex = 0
        var originalIndex = 0
        var state = 0

        while (originalIndex < text.length) {
            val codePoint = text.codePointAt(originalIndex)
            val width = Character.charCount(codePoint)
            val normalized = normalizer.normalizeCodePoint(codePoint)
            if (normalized == null) {
                originalIndex += width
                continue
            }
            normalizedIndexToOriginal[normalizedIndex] = originalIndex
            state = advance(state, normalized)
            // Only the longest term ending here is marked, not every one on the output chain.
            val termIndex = bestOutput[state]
            if (termIndex >= 0) {
                val startNormalized = normalizedIndex - termLengths[termIndex] + 1
                if (startNormalized >= 0) {
                    difference[normalizedIndexToOriginal[startNormalized]]++
                    difference[originalIndex + width]--
                }
            }
            normalizedIndex++
            originalIndex += width
        }
    }

    /**
     * Falls back along fail links until some state has an edge for the symbol; if even the root
     * has none, the result is the root.
     */
    private fun advance(currentState: Int, symbol: Int): Int {
        var state = currentState
        var next = transitions[key(state, symbol)]
        // A lookup of 0 is read as no edge, which holds because no edge ever targets the root.
        while (next == 0 && state != 0) {
            state = fail[state]
            next = transitions[key(state, symbol)]
        }
        return next
    }

    companion object {
        fun empty(normalizer: TextNormalizer): AhoCorasickMatcher = build(emptyList(), normalizer)

        /**
         * Terms whose normalized form is empty are dropped, and among terms with the same
         * normalized form the first one in iteration order is kept.
         */
        fun build(inputTerms: Collection<DictionaryTerm>, normalizer: TextNormalizer): AhoCorasickMatcher {
            val uniqueTerms = LinkedHashMap<String, Pair<DictionaryTerm, IntArray>>()
            inputTerms.forEach { term ->
                val codePoints = normalizer.normalizeToCodePoints(term.value)
                if (codePoints.isNotEmpty()) {
                    uniqueTerms.putIfAbsent(String(codePoints, 0, codePoints.size), term to codePoints)
                }
            }
            val terms = uniqueTerms.values.map { it.first }.toTypedArray()
            val normalizedTerms = uniqueTerms.values.map { it.second }
            // The total of term lengths bounds the number of trie edges; the floor of 1 keeps the
            // map size positive when there are no terms.
            val transitionCount = normalizedTerms.sumOf { it.size }.coerceAtLeast(1)
            val transitions = LongIntHashMap(transitionCount)

            var stateCapacity = 16
            var stateCount = 1
            // The state arrays grow by doubling; the edges form a linked list per state, heads
            // holding the newest edge index and edgeNext the older one.
            var heads = IntArray(stateCapacity) { -1 }
            var fail = IntArray(stateCapacity)
            var outputLink = IntArray(stateCapacity) { -1 }
            var terminal = IntArray(stateCapacity) { -1 }
            var bestOutput = IntArray(stateCapacity) { -1 }

            var edgeCapacity = 16
            var edgeCount = 0
            var edgeSymbol = IntArray(edgeCapacity)
            var edgeTarget = IntArray(edgeCapacity)
            var edgeNext = IntArray(edgeCapacity)

            fun ensureStateCapacity() {
                if (stateCount < stateCapacity) return
                stateCapacity = stateCapacity shl 1
                // copyOf pads with 0, so new slots are reset to -1 to mean none; fail keeps 0, the
                // root.
                heads = heads.copyOf(stateCapacity); heads.fill(-1, stateCount, stateCapacity)
                fail = fail.copyOf(stateCapacity)
                outputLink = outputLink.copyOf(stateCapacity); outputLink.fill(-1, stateCount, stateCapacity)
                terminal = terminal.copyOf(stateCapacity); terminal.fill(-1, stateCount, stateCapacity)
                bestOutput = bestOutput.copyOf(stateCapacity); bestOutput.fill(-1, stateCount, stateCapacity)
            }

            fun addState(): Int {
                ensureStateCapacity()
                return stateCount++
            }

            fun addEdge(from: Int, symbol: Int, to: Int) {
                if (edgeCount >= edgeCapacity) {
                    edgeCapacity = edgeCapacity shl 1
                    edgeSymbol = edgeSymbol.copyOf(edgeCapacity)
                    edgeTarget = edgeTarget.copyOf(edgeCapacity)
                    edgeNext = edgeNext.copyOf(edgeCapacity)
                }
                edgeSymbol[edgeCount] = symbol
                edgeTarget[edgeCount] = to
                edgeNext[edgeCount] = heads[from]
                // Edges go both into the per-state lists, which the breadth-first pass walks, and
                // into the hash map used for lookups.
                heads[from] = edgeCount
                edgeCount++
                transitions.put(key(from, symbol), to)
            }

            // Build the trie over normalized Unicode code points.
            normalizedTerms.forEachIndexed { termIndex, symbols ->
                var state = 0
                for (symbol in symbols) {
                    var next = transitions[key(state, symbol)]
                    if (next == 0) {
                        next = addState()
                        addEdge(state, symbol, next)
                    }
                    state = next
                }
                // Distinct normalized terms end in distinct states, so no terminal entry is
                // overwritten.
                terminal[state] = termIndex
            }

            val termLengths = IntArray(normalizedTerms.size) { normalizedTerms[it].size }
            val queue = ArrayDeque<Int>(stateCount)

            // Depth-one states fail to the root; their best output is their own terminal term.
            var edge = heads[0]
            while (edge >= 0) {
                val child = edgeTarget[edge]
                fail[child] = 0
                outputLink[child] = -1
                bestOutput[child] = terminal[child]
                queue.addLast(child)
                edge = edgeNext[edge]
            }

            while (queue.isNotEmpty()) {
                val state = queue.removeFirst()
                edge = heads[state]
                while (edge >= 0) {
                    val symbol = edgeSymbol[edge]
                    val child = edgeTarget[edge]
                    // The child's fail target is found by following the parent's fail chain until
                    // a state has an edge on the same symbol.
                    var fallback = fail[state]
                    var fallbackTarget = transitions[key(fallback, symbol)]
                    while (fallbackTarget == 0 && fallback != 0) {
                        fallback = fail[fallback]
                        fallbackTarget = transitions[key(fallback, symbol)]
                    }
                    fail[child] = fallbackTarget
                    // Skips a fallback that ends no term so the link goes straight to the next
                    // state that does.
                    outputLink[child] = if (terminal[fallbackTarget] >= 0) fallbackTarget else outputLink[fallbackTarget]

                    // bestOutput of the fallback state already covers its whole output-link chain,
                    // so the longest output of the child is picked in one step.
                    val own = terminal[child]
                    val inherited = bestOutput[fallbackTarget]
                    bestOutput[child] = when {
                        own < 0 -> inherited
                        inherited < 0 -> own
                        termLengths[own] >= termLengths[inherited] -> own
                        else -> inherited
                    }
                    queue.addLast(child)
                    edge = edgeNext[edge]
                }
            }

            // Arrays are trimmed to the used states; the edge lists are dropped since searching
            // needs only the map.
            return AhoCorasickMatcher(
                normalizer = normalizer,
                terms = terms,
                termLengths = termLengths,
                fail = fail.copyOf(stateCount),
                outputLink = outputLink.copyOf(stateCount),
                terminal = terminal.copyOf(stateCount),
                bestOutput = bestOutput.copyOf(stateCount),
                transitions = transitions,
            )
        }

        /**
         * Packs the state above the 21 bits that hold any code point, with +1 so no key is 0;
         * state 0 with symbol 97 gives (1 shl 21) or 97 = 2097249.
         */
        private fun key(state: Int, symbol: Int): Long = ((state + 1L) shl 21) or symbol.toLong()
    }
}
