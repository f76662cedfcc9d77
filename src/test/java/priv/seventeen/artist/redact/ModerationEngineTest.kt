/*
 * Drives ModerationEngine directly against a Baidu censor on a loopback port and the shared MySQL
 * database. Each test builds an engine through engine(). Its settings point Baidu at that censor
 * with matching credentials, then apply the test's own changes, and the test closes the engine
 * with use. Tests that need the database first wait for the engine's connection, since cloud
 * checks answer ERROR before it is up.
 */
package priv.seventeen.artist.redact

import java.io.File
import java.util.logging.Logger
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import priv.seventeen.artist.redact.api.ModerationVerdict
import priv.seventeen.artist.redact.blink.bukkitPlugin
import priv.seventeen.artist.redact.config.RedactSettings
import priv.seventeen.artist.redact.database.MySqlRepositoryTest
import priv.seventeen.artist.redact.dictionary.DictionaryManager
import priv.seventeen.artist.redact.dictionary.TextNormalizer
import standin.BaiduCensorStandIn

class ModerationEngineTest {

    @TempDir
    lateinit var dir: File

    /**
     * Port 0 takes a free port, which is read back through port(). JUnit builds a new test
     * instance per test, so each test gets its own running censor, and that censor blocks the
     * three mapped terms.
     */
    private val censor = BaiduCensorStandIn(0, "key", "secret", mapOf("甲" to "x", "乙丙" to "x", "丁戊己庚辛" to "x")).apply { start() }

    @AfterEach
    fun stop() = censor.stop()

    private fun engine(configure: RedactSettings.() -> Unit): ModerationEngine {
        // The global bukkitPlugin is set first, with the temp directory as its data folder, before
        // any engine exists.
        bukkitPlugin = object : JavaPlugin() {}.apply { init(null, "Redact", dir) }
        val settings = RedactSettings().apply {
            baidu.enabled = true
            baidu.endpoint = "http://127.0.0.1:${censor.port()}"
            baidu.apiKey = "key"
            baidu.secretKey = "secret"
            // configure runs last, so a test's overrides win over the Baidu values set above.
            configure()
        }
        val dictionary = DictionaryManager(TextNormalizer(caseSensitive = false, ignoreSeparators = true), 100, 100, 100)
        return ModerationEngine(settings, dictionary, Logger.getLogger("Redact"))
    }

    /**
     * Polls a cloud check of a text the censor does not block, through the shared await, until the
     * check stops answering ERROR.
     */
    private fun ModerationEngine.awaitDatabase() = await { check("就绪", true).get().verdict != ModerationVerdict.ERROR }

    @Test
    fun `only hit terms within the learning bounds are learned`() {
        // Taking and closing the shared repository empties both tables, so the engine starts
        // without stored terms or hits.
        MySqlRepositoryTest.sharedRepository().close()
        engine { learning.maxTermCodepoints = 4 }.use { engine ->
            engine.awaitDatabase()
            // With a maximum of 4 code points, only 乙丙 (2) of the three censor hits is learned: 甲
            // (1) is under the minimum and 丁戊己庚辛 (5) over the maximum.
            assertEquals(ModerationVerdict.REJECT, engine.check("甲 乙丙 丁戊己庚辛", true).get().verdict)
            assertEquals(listOf(false, true, false), listOf("甲", "乙丙", "丁戊己庚辛").map { engine.dictionary.findAll(it).matches.isNotEmpty() })
            // Hits too short or too long to learn are masked too, as the rejected text is replaced whole.
            assertEquals("*", engine.sanitize("甲 乙丙 丁戊己庚辛", true, "*").get())
        }
    }

    @Test
    fun `without MySQL the cloud answers ERROR, a violation only under fail-closed`() {
        // Both fail modes run without MySQL and without awaitDatabase. loadSettings refuses Baidu
        // on with the database off, but settings built in code reach the engine as they are.
        listOf(true, false).forEach { failClosed ->
            engine { database.enabled = false; baidu.failClosed = failClosed }.use { engine ->
                val result = engine.check("文本", true).get()
                // The verdict is ERROR either way, and only fail-closed counts it as a violation,
                // which sanitize then turns into the whole text replaced.
                assertEquals(ModerationVerdict.ERROR to failClosed, result.verdict to result.isViolation)
                assertFalse(result.isCloudUsed)
                assertEquals(if (failClosed) "**" else "文本", engine.sanitize("文本", true, "**").get())
            }
        }
    }

    @Test
    fun `a text over max-chunks or a failing censor gives ERROR`() {
        // 文 is 3 UTF-8 bytes, so 400 of them make 1200 bytes, more than one 1024-byte request, and
        // a single allowed chunk cannot hold the text.
        engine { baidu.maxRequestBytes = 1024; baidu.maxChunks = 1 }.use { engine ->
            engine.awaitDatabase()
            val tooLong = engine.check("文".repeat(400), true).get()
            assertEquals(ModerationVerdict.ERROR to true, tooLong.verdict to tooLong.isCloudUsed)
            // After the censor stops, a short text fails at the request rather than at chunking,
            // and its ERROR carries the censor-failure message.
            censor.stop()
            val failed = engine.check("文本", true).get()
            assertEquals(ModerationVerdict.ERROR, failed.verdict)
            assertTrue(failed.message.startsWith("百度云审核失败"))
        }
    }
}
