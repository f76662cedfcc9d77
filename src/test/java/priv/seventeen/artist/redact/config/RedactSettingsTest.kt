/*
 * Loads config.yml through RedactSettings.loadSettings and checks key mapping, defaults and the
 * validation rules. It also checks that a failed load leaves the current settings in place. Each
 * test first sets the global bukkitPlugin to a plugin whose data folder is the temp directory,
 * which load writes into.
 */
package priv.seventeen.artist.redact.config

import java.io.File
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import priv.seventeen.artist.redact.blink.bukkitPlugin

class RedactSettingsTest {

    @TempDir
    lateinit var dir: File

    @BeforeEach
    fun plugin() {
        bukkitPlugin = object : JavaPlugin() {}.apply { init(null, "Redact", dir) }
    }

    private fun load(yaml: String): RedactSettings {
        File(dir, "config.yml").writeText(yaml)
        return RedactSettings.loadSettings()
    }

    @Test
    fun `keys load by ConfigKey or field name into nested sections and absent keys keep defaults`() {
        // server-id maps to serverId through its key, and nested keys fill their sections; port is
        // not a number, so it keeps its default 3306.
        val settings = load(
            """
            server-id: lobby
            matcher:
              case-sensitive: true
              max-reported-hits: 7
            database:
              host: db.local
              sync-interval-seconds: 60
              port: not-a-number
            """.trimIndent()
        )
        assertEquals("lobby", settings.serverId)
        assertEquals(true, settings.matcher.caseSensitive)
        assertEquals(7, settings.matcher.maxReportedHits)
        // Keys absent from the file keep the defaults in code, such as 512, the default
        // replacement and 4 worker threads.
        assertEquals(512, settings.matcher.deltaRebuildThreshold)
        assertEquals("db.local", settings.database.host)
        assertEquals(60L, settings.database.syncIntervalSeconds)
        assertEquals(3306, settings.database.port)
        assertEquals("喵喵喵", settings.sanitization.replacement)
        assertEquals(4, settings.baidu.workerThreads)
    }

    @Test
    fun `validation stops at the first broken rule and a failed reload keeps the last settings`() {
        val loaded = load("server-id: ok\n")
        // Each file breaks one rule; the second also sets pool-size to 33, yet only the port
        // message comes back.
        listOf(
            "matcher:\n  max-reported-hits: 0\n" to "matcher.max-reported-hits 必须在 1..1000000",
            "database:\n  pool-size: 33\n  port: 0\n" to "database.port 无效",
            "learning:\n  min-term-codepoints: 5\n  max-term-codepoints: 4\n" to "learning.max-term-codepoints 不能小于 min-term-codepoints",
            "database:\n  enabled: false\nbaidu:\n  enabled: true\n  api-key: k\n  secret-key: s\n" to "启用百度审核时必须启用 MySQL，以保证命中持久化"
        ).forEach { (yaml, message) ->
            assertEquals(message, assertThrows<IllegalArgumentException> { load(yaml) }.message)
        }
        // After four failed loads, getInstance still returns the settings from the one that
        // succeeded.
        assertSame(loaded, RedactSettings.getInstance())
    }
}
