/*
 * Runs BaiduTextClient against a local HttpServer that issues numbered access tokens and answers
 * censor calls, counting both. The counts show when the client reuses a token and how often it
 * renews one after a refusal.
 */
package priv.seventeen.artist.redact.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import priv.seventeen.artist.redact.api.ModerationVerdict
import priv.seventeen.artist.redact.config.BaiduSection

class BaiduTextClientTest {

    private var tokens = 0
    private var censorCalls = 0
    private val revoked = mutableSetOf<String>()

    // Answers tokens t1, t2, ... and refuses the revoked ones with error_code 110.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Each token request issues the next name: t1, then t2, and so on.
        createContext("/oauth/2.0/token") { reply(it, """{"access_token": "t${++tokens}", "expires_in": 3600}""") }
        createContext("/rest/2.0/solution/v1/text_censor/v2/user_defined") {
            censorCalls++
            val token = it.requestURI.query.substringAfter("access_token=")
            // The token is read from the query string; a revoked one gets error_code 110, and any
            // other gets a PASS answer.
            reply(it, if (token in revoked) """{"error_code": 110, "error_msg": "revoked"}""" else """{"conclusionType": 1}""")
        }
        start()
    }

    private val client = BaiduTextClient(BaiduSection().apply { endpoint = "http://127.0.0.1:${server.address.port}" }, "server-1")

    private fun reply(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        // The length header must be the byte count, which differs from the character count for
        // non-ASCII bodies.
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `the token is reused, and a refused token is fetched again once`() {
        client.review("a")
        client.review("b")
        // Two reviews cost one token and two censor calls, so the token is reused.
        assertEquals(1 to 2, tokens to censorCalls)

        revoked += "t1"
        assertEquals(ModerationVerdict.PASS, client.review("c").verdict)
        // The refused t1 costs one more token and a second call, whose PASS is returned.
        assertEquals(2 to 4, tokens to censorCalls)

        revoked += listOf("t2", "t3")
        assertEquals(110L, assertThrows<BaiduApiException> { client.review("d") }.errorCode)
        // When the renewed token is refused as well, the client stops after that one retry and
        // throws with code 110, for three tokens and six calls in all.
        assertEquals(3 to 6, tokens to censorCalls)
    }
}
