/*
 * Turns one Baidu text-moderation JSON response for a single text chunk into a CloudReview. An
 * error payload or an unrecognized conclusion raises BaiduApiException; otherwise the conclusion
 * becomes a verdict. Each hit in each data item is read through three position formats, and every
 * resulting ModerationHit is shifted by the chunk's start so it refers to the whole document's
 * UTF-16 offsets. All hits collect into one map keyed by span, term and category, so repeats from
 * any format keep only the first entry. Private extension helpers read fields leniently, returning
 * a default or null when a field is missing or has the wrong type.
 */
package priv.seventeen.artist.redact.cloud

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import priv.seventeen.artist.redact.api.ModerationHit
import priv.seventeen.artist.redact.api.ModerationSource
import priv.seventeen.artist.redact.api.ModerationVerdict

internal object BaiduResponseParser {
    fun parse(json: String, chunk: TextChunk): CloudReview {
        val root = JsonParser.parseString(json).asJsonObject
        if (root.has("error_code")) {
            throw BaiduApiException(root.long("error_code", -1), root.string("error_msg", "unknown error"))
        }

        // A missing conclusionType defaults to 4, which lands in the else branch, so a response
        // without it is treated as a failure rather than a pass.
        val verdict = when (root.int("conclusionType", 4)) {
            1 -> ModerationVerdict.PASS
            2 -> ModerationVerdict.REJECT
            3 -> ModerationVerdict.REVIEW
            else -> throw BaiduApiException(-1, root.string("conclusion", "审核失败"))
        }
        val requestId = root.string("log_id", "")
        // Linked collections keep response order and drop duplicates, so the fallback category and
        // the joined message follow the order of the data items.
        val categories = linkedSetOf<String>()
        val hits = linkedMapOf<String, ModerationHit>()
        val messages = linkedSetOf<String>()

        root.arrayOrNull("data")?.forEach { element ->
            val item = element.objectOrNull() ?: return@forEach
            val type = item.int("type", -1)
            val subType = item.int("subType", -1)
            // For example, type 5 and subType 2 give "baidu:5/2"; missing fields give
            // "baidu:-1/-1".
            val category = "baidu:$type/$subType"
            categories += category
            item.string("msg", "").takeIf(String::isNotBlank)?.let(messages::add)
            item.arrayOrNull("hits")?.forEach hitSet@{ hitElement ->
                val hit = hitElement.objectOrNull() ?: return@hitSet
                // NaN marks a missing probability and is passed on unchanged as the hits'
                // confidence.
                val probability = hit.double("probability", Double.NaN)
                // All three readers run on the same hit object. Matching key entries from
                // different formats collapse, but word-position hits use the keyword as term while
                // model hits use the matched text, so they stay separate unless those agree.
                parseWordPositions(hit, chunk, category, probability, hits)
                parseModelPositions(hit, chunk, category, probability, hits)
                parseLegacyWords(hit, chunk, category, probability, hits)
            }
        }

        // A non-passing verdict without located hits flags the whole chunk.
        if (verdict != ModerationVerdict.PASS && hits.isEmpty()) {
            // The whole-chunk hit takes the first category seen in the response.
            val category = categories.firstOrNull() ?: "baidu:unknown"
            val hit = ModerationHit(
                term = "",
                startInclusive = chunk.startUtf16,
                endExclusive = chunk.startUtf16 + chunk.text.length,
                source = ModerationSource.BAIDU_CLOUD,
                category = category,
                confidence = Double.NaN,
            )
            hits[hitKey(hit)] = hit
        }

        return CloudReview(
            verdict = verdict,
            hits = hits.values.toList(),
            categories = categories,
            externalIds = listOfNotNull(requestId.takeIf(String::isNotBlank)),
            message = messages.joinToString("; ").ifBlank { root.string("conclusion", verdict.name) },
        )
    }

    private fun parseWordPositions(
        hit: JsonObject,
        chunk: TextChunk,
        category: String,
        probability: Double,
        into: MutableMap<String, ModerationHit>,
    ) {
        val wordPositions = hit.arrayOrNull("wordHitPositions") ?: return
        for (positionElement in wordPositions) {
            val positionObject = positionElement.objectOrNull() ?: continue
            val keyword = positionObject.string("keyword", "")
            val label = positionObject.string("label", "")
            // A label refines the category, for example "baidu:5/2" with label "x" becomes
            // "baidu:5/2/x".
            val realCategory = if (label.isBlank()) category else "$category/$label"
            val positions = positionObject.arrayOrNull("positions") ?: continue
            for (rangeElement in positions) {
                val range = rangeElement.arrayOrNull() ?: continue
                addRangeHit(keyword, range, chunk, realCategory, probability, into)
            }
        }
    }

    private fun parseModelPositions(
        hit: JsonObject,
        chunk: TextChunk,
        category: String,
        probability: Double,
        into: MutableMap<String, ModerationHit>,
    ) {
        val modelPositions = hit.arrayOrNull("modelHitPositions") ?: return
        for (rangeElement in modelPositions) {
            val range = rangeElement.arrayOrNull() ?: continue
            // The third element, when present, is a per-range score.
            val score = range.getOrNull(2)?.asDoubleOrNull() ?: probability
            // An empty keyword makes addRangeHit use the covered chunk text as the term.
            addRangeHit("", range, chunk, category, score, into)
        }
    }

    private fun parseLegacyWords(
        hit: JsonObject,
        chunk: TextChunk,
        category: String,
        probability: Double,
        into: MutableMap<String, ModerationHit>,
    ) {
        val words = hit.arrayOrNull("words") ?: return
        for (wordElement in words) {
            val word = wordElement.asStringOrNull()?.takeIf(String::isNotBlank) ?: continue
            // Legacy responses carry only words, so every occurrence in the chunk is recorded.
            var offset = chunk.text.indexOf(word, ignoreCase = false)
            while (offset >= 0) {
                val globalStart = chunk.startUtf16 + offset
                val parsed = ModerationHit(
                    word,
                    globalStart,
                    globalStart + word.length,
                    ModerationSource.BAIDU_CLOUD,
                    category,
                    probability,
                )
                into.putIfAbsent(hitKey(parsed), parsed)
                // The scan resumes after the whole word, so overlapping occurrences are skipped;
                // "aa" in "aaa" is recorded only at offset 0.
                offset = chunk.text.indexOf(word, offset + word.length.coerceAtLeast(1), ignoreCase = false)
            }
        }
    }

    // Ranges are inclusive code point indices and are converted to UTF-16 offsets.
    private fun addRangeHit(
        keyword: String,
        range: JsonArray,
        chunk: TextChunk,
        category: String,
        probability: Double,
        into: MutableMap<String, ModerationHit>,
    ) {
        // A range missing either of its first two integers is ignored.
        val start = range.getOrNull(0)?.asIntOrNull() ?: return
        val endInclusive = range.getOrNull(1)?.asIntOrNull() ?: return
        val codePoints = chunk.text.codePointCount(0, chunk.text.length)
        // A start outside the chunk or an end before the start drops the range, while an end past
        // the last code point is clamped below.
        if (start < 0 || start >= codePoints || endInclusive < start) return
        val endCodePoint = minOf(endInclusive + 1, codePoints)
        // With text "a😀b" (three code points, four UTF-16 units), range [1,2] gives localStart 1
        // and localEnd 4, covering the emoji and "b".
        val localStart = chunk.text.offsetByCodePoints(0, start)
        val localEnd = chunk.text.offsetByCodePoints(0, endCodePoint)
        val term = keyword.ifBlank { chunk.text.substring(localStart, localEnd) }
        val hit = ModerationHit(
            term = term,
            startInclusive = chunk.startUtf16 + localStart,
            endExclusive = chunk.startUtf16 + localEnd,
            source = ModerationSource.BAIDU_CLOUD,
            category = category,
            confidence = probability,
        )
        // The first hit stored under a key wins, so later duplicates keep neither their term nor
        // their probability.
        into.putIfAbsent(hitKey(hit), hit)
    }

    /**
     * The term and category are part of the key, so equal spans from different categories or
     * keywords are kept as distinct hits.
     */
    private fun hitKey(hit: ModerationHit): String =
        "${hit.startInclusive}:${hit.endExclusive}:${hit.term}:${hit.category}"

    /**
     * These readers return the default both when the field is absent and when it cannot be
     * converted to the requested type.
     */
    private fun JsonObject.string(name: String, default: String): String =
        get(name)?.asStringOrNull() ?: default

    private fun JsonObject.int(name: String, default: Int): Int =
        get(name)?.asIntOrNull() ?: default

    private fun JsonObject.long(name: String, default: Long): Long =
        get(name)?.asLongOrNull() ?: default

    private fun JsonObject.double(name: String, default: Double): Double =
        get(name)?.asDoubleOrNull() ?: default

    private fun JsonObject.arrayOrNull(name: String): JsonArray? = get(name)?.arrayOrNull()

    private fun JsonElement.objectOrNull(): JsonObject? = takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonElement.arrayOrNull(): JsonArray? = takeIf { it.isJsonArray }?.asJsonArray

    /**
     * runCatching turns Gson conversion exceptions, such as reading a JSON null or an object, into
     * null so callers can fall back.
     */
    private fun JsonElement.asStringOrNull(): String? = runCatching { asString }.getOrNull()

    private fun JsonElement.asIntOrNull(): Int? = runCatching { asInt }.getOrNull()

    private fun JsonElement.asLongOrNull(): Long? = runCatching { asLong }.getOrNull()

    private fun JsonElement.asDoubleOrNull(): Double? = runCatching { asDouble }.getOrNull()

    /**
     * Bounds-checked access lets short position arrays and a missing score element be skipped
     * instead of throwing.
     */
    private fun JsonArray.getOrNull(index: Int): JsonElement? =
        if (index in 0 until size()) get(index) else null
}
