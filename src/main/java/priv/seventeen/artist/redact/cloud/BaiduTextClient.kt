/*
 * Sends text to a cloud moderation endpoint and merges the answers for each chunk into one
 * CloudReview. review splits the text with Utf8Chunker and calls reviewChunk on each piece in
 * order. Each reviewChunk call form-encodes the chunk, attaches an OAuth access token from
 * accessToken and hands the JSON reply to BaiduResponseParser. The token is cached across calls
 * and refetched under a lock shortly before it expires. On a token error from the parser,
 * reviewChunk clears the cache and retries that chunk once; other failures propagate as
 * exceptions.
 */
package priv.seventeen.artist.redact.cloud

import com.google.gson.JsonParser
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import priv.seventeen.artist.redact.api.ModerationHit
import priv.seventeen.artist.redact.api.ModerationVerdict
import priv.seventeen.artist.redact.config.BaiduSection

class BaiduTextClient(
    private val settings: BaiduSection,
    private val serverId: String,
) {
    /**
     * Token and review requests share this one client; HTTP/1.1 is forced and only the connect
     * timeout is set here, while each request carries its own timeout.
     */
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofMillis(settings.connectTimeoutMs))
        .version(HttpClient.Version.HTTP_1_1)
        .build()

    /**
     * reviewChunk clears this without taking the lock, so it is volatile to make that reset
     * visible to accessToken.
     */
    @Volatile
    private var cachedToken: CachedToken? = null

    /**
     * Returns early on the first non-PASS verdict, so later chunks are never sent, while the hits,
     * categories and IDs gathered up to that point are kept. If every chunk passes, the joined
     * messages are returned, or a fixed default when none were given. Chunking errors throw before
     * any request is made.
     */
    fun review(text: String): CloudReview {
        val chunks = Utf8Chunker.split(
            text = text,
            maxBytes = settings.maxRequestBytes,
            maxChunks = settings.maxChunks,
            overlapCodePoints = settings.chunkOverlapCodepoints,
        )
        val allHits = mutableListOf<ModerationHit>()
        // The linked set keeps first-seen order and drops categories repeated across chunks.
        val categories = linkedSetOf<String>()
        val externalIds = mutableListOf<String>()
        val messages = mutableListOf<String>()

        for (chunk in chunks) {
            val review = reviewChunk(chunk, allowTokenRetry = true)
            allHits += review.hits
            categories += review.categories
            externalIds += review.externalIds
            if (review.message.isNotBlank()) {
                messages += review.message
            }
            // Stop at the first chunk that does not pass.
            if (review.verdict != ModerationVerdict.PASS) {
                return CloudReview(
                    verdict = review.verdict,
                    hits = allHits,
                    categories = categories,
                    externalIds = externalIds,
                    message = messages.joinToString("; "),
                )
            }
        }

        return CloudReview(
            verdict = ModerationVerdict.PASS,
            hits = allHits,
            categories = categories,
            externalIds = externalIds,
            message = messages.joinToString("; ").ifBlank { "合规" },
        )
    }

    private fun reviewChunk(chunk: TextChunk, allowTokenRetry: Boolean): CloudReview {
        val body = buildString {
            append("text=").append(formEncode(chunk.text))
            // strategyId is sent only when positive; zero or a negative value leaves it out.
            if (settings.strategyId > 0) {
                append("&strategyId=").append(settings.strategyId)
            }
            append("&userId=").append(formEncode(serverId))
        }
        // The token goes in the query string, and fetching it here may itself make a token
        // request.
        val request = HttpRequest.newBuilder()
            .uri(URI.create("${settings.endpoint}$CENSOR_PATH?access_token=${formEncode(accessToken())}"))
            .timeout(Duration.ofMillis(settings.requestTimeoutMs))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
            .build()

        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
        // Non-2xx replies throw with the status as the code. This happens outside the try below,
        // so these errors are never retried.
        if (response.statusCode() !in 200..299) {
            throw BaiduApiException(response.statusCode().toLong(), "HTTP ${response.statusCode()}")
        }

        return try {
            BaiduResponseParser.parse(response.body(), chunk)
        } catch (error: BaiduApiException) {
            // Token errors drop the cached token and retry once with a fresh one.
            if (allowTokenRetry && error.errorCode in TOKEN_ERROR_CODES) {
                // The retry passes allowTokenRetry = false, so a second token error is rethrown
                // instead of looping.
                cachedToken = null
                reviewChunk(chunk, allowTokenRetry = false)
            } else {
                throw error
            }
        }
    }

    /**
     * Synchronized so concurrent callers fetch at most one token at a time. A cached token is
     * reused only while more than TOKEN_REFRESH_MARGIN_MS of its lifetime remains. For example, a
     * token expiring at now + 200,000 ms is refetched.
     */
    @Synchronized
    private fun accessToken(): String {
        val now = System.currentTimeMillis()
        cachedToken?.takeIf { it.expiresAtMillis - TOKEN_REFRESH_MARGIN_MS > now }?.let {
            return it.value
        }

        val url = "${settings.endpoint}$TOKEN_PATH?grant_type=client_credentials" +
            "&client_id=${formEncode(settings.apiKey)}" +
            "&client_secret=${formEncode(settings.secretKey)}"
        val request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofMillis(settings.requestTimeoutMs))
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.noBody())
            .build()

        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
        if (response.statusCode() !in 200..299) {
            throw BaiduApiException(response.statusCode().toLong(), "Token HTTP ${response.statusCode()}")
        }

        val json = JsonParser.parseString(response.body()).asJsonObject
        if (!json.has("access_token")) {
            // The hash of the error string stands in as the numeric code, or -1 when the error
            // string is missing.
            throw BaiduApiException(
                json["error"]?.asString?.hashCode()?.toLong() ?: -1L,
                json["error_description"]?.asString ?: "Token response has no access_token",
            )
        }

        // A missing expires_in falls back to a long default, and values below 60 seconds are
        // raised to 60. For example, expires_in 3600 gives an expiry of now + 3,600,000 ms.
        val expiresInSeconds = json["expires_in"]?.asLong ?: 2_592_000L
        val token = CachedToken(
            value = json["access_token"].asString,
            expiresAtMillis = now + expiresInSeconds.coerceAtLeast(60L) * 1000,
        )
        cachedToken = token
        return token.value
    }

    private fun formEncode(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
    }

    private data class CachedToken(
        val value: String,
        val expiresAtMillis: Long,
    )

    private companion object {
        const val TOKEN_PATH = "/oauth/2.0/token"
        const val CENSOR_PATH = "/rest/2.0/solution/v1/text_censor/v2/user_defined"
        const val TOKEN_REFRESH_MARGIN_MS = 300_000L
        val TOKEN_ERROR_CODES = setOf(110L, 111L)
    }
}
