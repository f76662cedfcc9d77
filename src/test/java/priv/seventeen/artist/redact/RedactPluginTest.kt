/*
 * Loads the plugin into a server rooted at a temp directory and tests it only through RedactAPI
 * and the files under plugins/Redact. start() writes any given config.yml or words.yml, stops any
 * earlier server and keeps the new one so it is stopped after each test. A restart in the same
 * test keeps the files it was not told to rewrite. Tests that use MySQL empty it through
 * MySqlRepositoryTest.sharedRepository, and the top-level await polls for results that arrive
 * later, such as the database connection and periodic sync.
 */
package priv.seventeen.artist.redact

import java.io.File
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import priv.seventeen.artist.redact.api.ModerationSource
import priv.seventeen.artist.redact.api.ModerationVerdict
import priv.seventeen.artist.redact.api.RedactAPI
import priv.seventeen.artist.redact.database.MySqlRepositoryTest
import priv.seventeen.artist.redact.dictionary.DictionaryTerm
import standin.BaiduCensorStandIn
import standin.StandInServer

/** The plugin as a server loads it: the compiled classes under target/classes stand for its jar. */
class RedactPluginTest {

    @TempDir
    lateinit var dir: File

    /**
     * The running server, or null once a test has stopped it itself, so stopServer does not stop
     * it twice.
     */
    private var server: StandInServer? = null

    @AfterEach
    fun stopServer() {
        server?.stop()
    }

    private fun start(config: String? = null, words: String? = null): Boolean {
        // Stopping the previous server first lets a test restart the plugin, which reads its files
        // again.
        server?.stop()
        val folder = File(dir, "plugins/Redact").apply { mkdirs() }
        config?.let { File(folder, "config.yml").writeText(it) }
        words?.let { File(folder, "words.yml").writeText(it) }
        // Returns false when the plugin fails to enable, as the broken-file test expects.
        return StandInServer(File("target/classes"), dir).also { server = it }.start()
    }

    @Test
    fun `the plugin starts with its shipped files, serves the API and stops`() {
        // No files are written, so the config.yml and words.yml checked next are the plugin's
        // shipped ones.
        assertTrue(start())
        assertTrue(File(dir, "plugins/Redact/config.yml").isFile)
        assertTrue(File(dir, "plugins/Redact/words.yml").isFile)
        assertTrue(RedactAPI.isAvailable())
        server!!.stop()
        server = null
        // After stop the API is torn down: it reports itself unavailable, and even a local check
        // throws rather than answering.
        assertFalse(RedactAPI.isAvailable())
        assertThrows<IllegalStateException> { RedactAPI.checkLocal("text") }
    }

    @Test
    fun `the local API answers through RedactAPI and reads words yml at each start`() {
        // The database is off so only words.yml feeds the dictionary, and the replacement is set
        // to ** to make masking visible.
        val config = "database:\n  enabled: false\nsanitization:\n  replacement: '**'\n"
        assertTrue(start(config, "version: 1\nwords:\n  abuse:\n    - 坏蛋\n"))
        val rejected = RedactAPI.checkLocal("你是坏蛋吗")
        assertEquals(ModerationVerdict.REJECT, rejected.verdict)
        // 你是 are two UTF-16 units, so 坏蛋 spans offsets 2 to 4 and reports its words.yml category.
        assertEquals(listOf(Triple(2, 4, "abuse")), rejected.hits.map { Triple(it.startInclusive, it.endExclusive, it.category) })
        assertEquals("你是**吗", RedactAPI.sanitize("你是坏蛋吗"))
        // The space and the middle dot are skipped as separators, so 坏 · 蛋 still matches.
        assertTrue(RedactAPI.contains("坏 · 蛋"))
        assertEquals(ModerationVerdict.PASS, RedactAPI.checkLocal("你好").verdict)
        // Baidu is off in this config, so a cloud sanitize of clean text returns it unchanged, and
        // an empty text passes.
        assertEquals("你好", RedactAPI.sanitize("你好", true).get())
        assertEquals(ModerationVerdict.PASS, RedactAPI.check("", true).get().verdict)
        assertFalse(RedactAPI.contains("笨蛋"))

        // Only words.yml is rewritten while the config.yml from the first start stays, and the new
        // term is found after the restart.
        assertTrue(start(words = "version: 1\nwords:\n  abuse:\n    - 坏蛋\n    - 笨蛋\n"))
        assertTrue(RedactAPI.contains("笨蛋"))
    }

    @Test
    fun `a broken config or words file stops the enable with its message`() {
        val failures = mutableListOf<Throwable>()
        // Collects the throwables logged on the Server logger, where a failed enable reports its
        // cause.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) {
                record.thrown?.let(failures::add)
            }
            override fun flush() = Unit
            override fun close() = Unit
        }
        Logger.getLogger("Server").addHandler(handler)
        try {
            listOf(
                Pair("server-id: ''\n", null) to "server-id 必须为 1~64 个字符",
                Pair("baidu:\n  enabled: true\n", null) to "启用百度审核时必须填写",
                Pair(null, "version: 2\nwords: {}\n") to "words.yml version 目前只支持 1",
                Pair(null, "version: 1\n") to "words.yml 缺少 words 节点"
            ).forEach { (files, message) ->
                File(dir, "plugins").deleteRecursively()
                failures.clear()
                // Each case starts from an empty plugins folder, so an omitted file is the shipped
                // one and exactly one file is broken. The enable must then fail and leave the API
                // unavailable.
                assertFalse(start(files.first, files.second))
                assertFalse(RedactAPI.isAvailable())
                // Passes when any logged throwable's message contains the expected text, and that
                // text also serves as the failure message.
                assertTrue(failures.any { message in it.message.orEmpty() }, message)
            }
        } finally {
            // The Server logger is global, so the handler is removed even when an assertion fails.
            Logger.getLogger("Server").removeHandler(handler)
        }
    }

    @Test
    fun `terms and cloud hits stored by another server arrive at the next sync and at start`() {
        // Plays the other server: it empties both tables and writes straight to them with server
        // id other.
        val other = MySqlRepositoryTest.sharedRepository()
        other.use {
            other.persistCloudHit(MySqlRepositoryTest.cloudHit("早先的整段", "other"), listOf(DictionaryTerm("早先词", "c", "baidu")))
            // A 5-second sync interval keeps the wait for later rows well inside await's 15
            // seconds.
            val config = "server-id: here\ndatabase:\n  sync-interval-seconds: 5\n"
            assertTrue(start(config))
            // Loaded when the engine connects.
            await { RedactAPI.contains("含早先词") }

            other.persistCloudHit(MySqlRepositoryTest.cloudHit("后来的整段", "other"), listOf(DictionaryTerm("后来词", "c", "baidu")))
            // Both the learned term inside a longer text and the exact stored content must arrive
            // by sync.
            await { RedactAPI.contains("含后来词") && RedactAPI.contains("后来的整段") }
            val cached = RedactAPI.checkLocal("后来的整段")
            assertEquals(ModerationVerdict.REJECT, cached.verdict)
            // The whole-text match comes from the exact-content cache alone, not from the
            // dictionary term.
            assertEquals(listOf(ModerationSource.CLOUD_EXACT_CACHE), cached.hits.map { it.source })
            // A cached text is replaced whole with the default replacement, since this config sets
            // none.
            assertEquals("喵喵喵", RedactAPI.sanitize("后来的整段"))
            // One added character breaks the exact match, and the text holds no dictionary term.
            assertEquals(ModerationVerdict.PASS, RedactAPI.checkLocal("后来的整段。").verdict)

            // Restarting with the same config must load the later term again at start, not only by
            // sync.
            assertTrue(start(config))
            await { RedactAPI.contains("含后来词") }
        }
    }

    @Test
    fun `cloud review rejects what the censor blocks, learns it and shares it through MySQL`() {
        // Emptying the tables first lets the term list and hash count below be exact.
        val repository = MySqlRepositoryTest.sharedRepository()
        val censor = BaiduCensorStandIn(0, "key", "secret", mapOf("违禁词" to "contraband", "广告" to "ad", "赌博" to "gambling"))
        censor.start()
        try {
            val endpoint = "http://127.0.0.1:${censor.port()}"
            // The default database settings stay on, which loadSettings requires whenever Baidu is
            // enabled.
            assertTrue(start("baidu:\n  enabled: true\n  endpoint: $endpoint\n  api-key: key\n  secret-key: secret\n"))
            // ERROR until the engine has connected to MySQL.
            await { RedactAPI.check("你好", true).get().verdict != ModerationVerdict.ERROR }
            val clean = RedactAPI.check("你好", true).get()
            // A clean text still goes to the cloud once the database is up.
            assertEquals(ModerationVerdict.PASS to true, clean.verdict to clean.isCloudUsed)

            val rejected = RedactAPI.check("有😀违禁词", true).get()
            assertEquals(ModerationVerdict.REJECT to true, rejected.verdict to rejected.isCloudUsed)
            // The hit uses the original text's UTF-16 offsets: 有 is one unit and 😀 two, so 违禁词
            // spans 3 to 6.
            assertEquals(
                listOf(Triple(ModerationSource.BAIDU_CLOUD, 3, 6)),
                rejected.hits.map { Triple(it.source, it.startInclusive, it.endExclusive) }
            )
            assertTrue(rejected.externalId.isNotBlank())
            // The rejected term is learned at once, so it is found locally inside a different
            // text.
            assertTrue(RedactAPI.contains("另一句违禁词"))
            assertTrue(RedactAPI.contains("买广告", true).get())
            // The rejected text is replaced whole with the default replacement, not only its term.
            assertEquals("喵喵喵", RedactAPI.sanitize("来赌博吧", true).get())
            // Terms are listed in the order they were learned. Each of the three rejected texts
            // stored one content hash, and the clean 你好 stored none.
            assertEquals(listOf("违禁词", "广告", "赌博"), repository.loadAllTerms().map { it.term.value })
            assertEquals(3, repository.loadHashesAfter(0).size)

            // Answered locally, with the censor gone.
            censor.stop()
            // With the censor gone, the repeated text is answered from the learned dictionary
            // term.
            assertEquals(listOf(ModerationSource.LOCAL_DICTIONARY), RedactAPI.check("有😀违禁词", true).get().hits.map { it.source })
        } finally {
            censor.stop()
            repository.close()
        }
    }
}

/**
 * Polls the condition every 100 ms and fails the test after 15 seconds. A condition that holds at
 * once returns without sleeping, and an exception thrown by the condition ends the wait.
 */
fun await(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        assertTrue(System.currentTimeMillis() < deadline, "timed out")
        Thread.sleep(100)
    }
}
