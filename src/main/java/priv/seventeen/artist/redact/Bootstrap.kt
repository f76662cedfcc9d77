/*
 * Sets up the moderation stack when the plugin enables and tears it down when it disables. On
 * enable, settings feed a normalizer and a dictionary filled from the local word file. These are
 * wrapped in a ModerationEngine, which is published in RedactRuntime and as the Bukkit
 * RedactService provider.
 */
package priv.seventeen.artist.redact

import java.io.File

import org.bukkit.plugin.ServicePriority

import priv.seventeen.artist.redact.api.RedactService
import priv.seventeen.artist.redact.blink.BlinkLog
import priv.seventeen.artist.redact.blink.bukkitPlugin
import priv.seventeen.artist.redact.blink.lifecycle.Awake
import priv.seventeen.artist.redact.blink.lifecycle.LifeCycle
import priv.seventeen.artist.redact.config.RedactSettings
import priv.seventeen.artist.redact.dictionary.DictionaryManager
import priv.seventeen.artist.redact.dictionary.TextNormalizer
import priv.seventeen.artist.redact.dictionary.WordFileLoader

object Bootstrap {

    @Awake(LifeCycle.ENABLE)
    fun onEnable() {
        // Copies the bundled config.yml only when it is absent, so user edits survive, and runs
        // first so a file exists before settings are loaded.
        ensureRootConfigExists()

        val settings = RedactSettings.loadSettings()
        val normalizer = TextNormalizer(
            caseSensitive = settings.matcher.caseSensitive,
            ignoreSeparators = settings.matcher.ignoreSeparators
        )
        val dictionary = DictionaryManager(
            normalizer = normalizer,
            maxReportedHits = settings.matcher.maxReportedHits,
            deltaRebuildThreshold = settings.matcher.deltaRebuildThreshold,
            exactCacheSize = settings.matcher.exactCacheSize
        )

        val localTerms = WordFileLoader.load(bukkitPlugin)
        // The dictionary is filled before the engine is built and published, so callers never
        // reach it unfilled.
        dictionary.replaceAll(localTerms)

        val engine = ModerationEngine(
            settings = settings,
            dictionary = dictionary,
            logger = bukkitPlugin.logger
        )

        RedactRuntime.engine = engine
        // Registering under this plugin lets onDisable drop it with unregisterAll.
        bukkitPlugin.server.servicesManager.register(
            RedactService::class.java,
            engine,
            bukkitPlugin,
            ServicePriority.Normal
        )

        BlinkLog.success(
            "API 已就绪 · 本地词 §e${dictionary.termCount()}§a · " +
                "自动机状态 §e${dictionary.stateCount()}§a · 百度云 " +
                if (settings.baidu.enabled) "§e等待 MySQL" else "§7关闭"
        )
    }

    @Awake(LifeCycle.DISABLE)
    fun onDisable() {
        // Unregistering before close stops RedactAPI lookups from reaching an engine that is
        // shutting down; the safe call skips close if enable never set an engine.
        bukkitPlugin.server.servicesManager.unregisterAll(bukkitPlugin)
        RedactRuntime.engine?.close()
        RedactRuntime.engine = null
        BlinkLog.info("API 与后台资源已关闭")
    }

    private fun ensureRootConfigExists() {
        val configFile = File(bukkitPlugin.dataFolder, "config.yml")
        if (!configFile.exists()) {
            bukkitPlugin.saveResource("config.yml", false)
        }
    }

}
