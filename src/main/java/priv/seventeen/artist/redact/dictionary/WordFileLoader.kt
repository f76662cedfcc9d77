/*
 * Loads words.yml from the plugin data folder, copying the bundled default first if it is absent,
 * and turns each category's string list into DictionaryTerm entries with source "yaml". Blank
 * entries are dropped after trimming.
 */
package priv.seventeen.artist.redact.dictionary

import java.io.File
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.java.JavaPlugin

object WordFileLoader {
  fun load(plugin: JavaPlugin): List<DictionaryTerm> {
    val file = File(plugin.dataFolder, "words.yml")
    if (!file.exists()) plugin.saveResource("words.yml", false)
    val yaml = YamlConfiguration.loadConfiguration(file)
    // A missing version counts as 1; any other value throws IllegalArgumentException.
    require(yaml.getInt("version", 1) == 1) { "words.yml version 目前只支持 1" }
    val root = yaml.getConfigurationSection("words") ?: throw IllegalArgumentException("words.yml 缺少 words 节点")
    val result = mutableListOf<DictionaryTerm>()
    // Sorted keys make the order of the result independent of the key order in the file.
    for (category in root.getKeys(false).sorted()) {
      root.getStringList(category).forEach { word ->
        word.trim().takeIf { it.isNotEmpty() }?.let { result += DictionaryTerm(it, category, "yaml") }
      }
    }
    return result
  }
}
