/*
 * Tests DictionaryManager's matching, masking, learning and exact-content cache, plus the
 * TextNormalizer under it. The dictionary helper builds a manager over a normalizer that drops
 * separators and loads the given terms as its base. Terms added later with addTerms go to a
 * separate delta until the rebuild threshold folds them in. spans reduces matches to term, start
 * and end in the original text.
 */
package priv.seventeen.artist.redact.dictionary

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DictionaryManagerTest {

    private fun dictionary(vararg terms: String, maxHits: Int = 100, threshold: Int = 100, caseSensitive: Boolean = false) =
        DictionaryManager(TextNormalizer(caseSensitive, ignoreSeparators = true), maxHits, threshold, 10).apply {
            replaceAll(terms.map { DictionaryTerm(it, "test", "yaml") })
        }

    private fun DictionaryManager.spans(text: String) =
        findAll(text).matches.map { Triple(it.term.value, it.startInclusive, it.endExclusive) }

    @Test
    fun `normalisation folds width, case and separators and spans map back to the original text`() {
        val normalizer = TextNormalizer(caseSensitive = false, ignoreSeparators = true)
        // Fullwidth Ａ becomes a, the space, ideographic space and hyphen are dropped, and C is
        // lowercased.
        assertEquals("abc", normalizer.normalizeToString("Ａ b\u3000-C"))
        // With case and separators kept, Ａ still folds to A and the ideographic space becomes a
        // plain space.
        assertEquals("A b", TextNormalizer(caseSensitive = true, ignoreSeparators = false).normalizeToString("Ａ\u3000b"))

        val dictionary = dictionary("he", "she", "hers", "😀x")
        // Every term that ends at a position is reported, the longest first.
        assertEquals(
            listOf(Triple("she", 1, 4), Triple("he", 2, 4), Triple("hers", 2, 6)),
            dictionary.spans("ushers")
        )
        // The dot and space are skipped in matching, yet spans cover them in the original: she
        // runs from S at 0 to E at 5.
        assertEquals(listOf(Triple("she", 0, 5), Triple("he", 2, 5)), dictionary.spans("S.h E"))
        // 😀 is two UTF-16 units, so 😀x runs from 1 to 4, and X matches x.
        assertEquals(listOf(Triple("😀x", 1, 4)), dictionary.spans("a😀X"))
        // s-x-h normalises to sxh, which holds no term.
        assertFalse(dictionary.contains("s-x-h"))
        assertFalse(dictionary("Fuck", caseSensitive = true).contains("fuck"))
    }

    @Test
    fun `the hit limit truncates only when more hits exist, across base and delta`() {
        val limited = dictionary("a", maxHits = 2)
        // With two allowed hits, aa gives both untruncated, while aaa has three, gives two and is
        // marked truncated.
        assertEquals(listOf(2, 2), listOf("aa", "aaa").map { limited.findAll(it).matches.size })
        assertEquals(listOf(false, true), listOf("aa", "aaa").map { limited.findAll(it).truncated })

        // a sits in the base, and b, added afterwards, sits in the delta.
        val split = dictionary("a", maxHits = 1).apply { addTerms(listOf(DictionaryTerm("b", "test", "baidu"))) }
        // The hit limit counts both together, so one base hit and one delta hit exceed 1.
        assertTrue(split.findAll("ab").truncated)
        assertEquals(listOf(Triple("b", 0, 1)), split.spans("b"))
    }

    @Test
    fun `learned terms go to the delta until the threshold rebuilds the base`() {
        val dictionary = dictionary("ab", threshold = 2)
        // addTerms returns only the terms it actually added.
        assertEquals(listOf("ac"), dictionary.addTerms(listOf(DictionaryTerm("ac", "t", "baidu"))).map { it.value })
        // A term that normalises like a known one is not added again.
        assertEquals(emptyList<DictionaryTerm>(), dictionary.addTerms(listOf(DictionaryTerm("Ａ c", "t", "baidu"))))
        // Base root-a-ab and delta root-a-ac.
        assertEquals(6, dictionary.stateCount())
        // The delta now holds two terms, reaching the threshold of 2, which rebuilds the base.
        dictionary.addTerms(listOf(DictionaryTerm("ad", "t", "baidu")))
        // Rebuilt: base root-a-ab-ac-ad and an empty delta.
        assertEquals(6, dictionary.stateCount())
        assertEquals(3, dictionary.termCount())
        assertEquals(listOf("ab", "ac", "ad"), dictionary.spans("ab ac ad").map { it.first })
    }

    @Test
    fun `masking merges overlapping and touching hits into one replacement`() {
        val dictionary = dictionary("bcd", "def", "she", "he", "xy")
        // bcd at 1..4 and def at 3..6 overlap, so 1..6 becomes one mark: a*g.
        assertEquals("a*g", dictionary.sanitize("abcdefg", "*"))
        // bcd ends at 3 where xy begins, so touching hits merge as well.
        assertEquals("*", dictionary.sanitize("bcdxy", "*"))
        // she and he merge into one mark. bcd and xy match across their separators, which are
        // masked along with them.
        assertEquals("u*rs * *", dictionary.sanitize("ushers b-c-d x y", "*"))
        assertEquals("clean", dictionary.sanitize("clean", "*"))
    }

    @Test
    fun `the exact-content cache matches whole texts only and evicts the oldest`() {
        val dictionary = dictionary("bad")
        // The cache is filled directly here.
        dictionary.exactContents.add("whole text")
        assertTrue(dictionary.contains("whole text"))
        assertTrue(dictionary.isExactCloudHit("whole text"))
        // One extra character breaks an exact match.
        assertFalse(dictionary.isExactCloudHit("whole text!"))
        assertEquals("*", dictionary.sanitize("whole text", "*"))
        // Nothing is masked, because the text is not cached and holds no term.
        assertEquals("whole text!", dictionary.sanitize("whole text!", "*"))
        // A cached text is replaced whole, even when a dictionary term matches in it too.
        dictionary.exactContents.add("bad whole text")
        assertEquals("*", dictionary.sanitize("bad whole text", "*"))

        // With room for two, adding a again does not make it the newest, so adding c evicts a and
        // keeps b.
        val cache = ExactContentCache(2)
        cache.add("a")
        cache.add("b")
        cache.add("a")
        cache.add("c")
        assertEquals(listOf(false, true, true), listOf("a", "b", "c").map(cache::contains))
    }
}
