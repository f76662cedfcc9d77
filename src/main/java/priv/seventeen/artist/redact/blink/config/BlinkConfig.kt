package priv.seventeen.artist.redact.blink.config

import java.io.File
import java.lang.reflect.Modifier
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.java.JavaPlugin

/** Settings read from `<dataFolder>/<name>.yml` into the instance fields of the subclass. */
abstract class BlinkConfig(private val plugin: JavaPlugin, private val name: String) {

    fun load() = fill(this, YamlConfiguration.loadConfiguration(File(plugin.dataFolder, "$name.yml")))

    private fun fill(target: Any, section: ConfigurationSection) {
        for (field in target.javaClass.declaredFields) {
            // Static fields hold companion state, not settings.
            if (Modifier.isStatic(field.modifiers)) continue
            field.isAccessible = true
            val key = field.getAnnotation(ConfigKey::class.java)?.value ?: field.name
            // Each getter falls back to the field's current value, so absent keys keep the code's defaults.
            when (field.type) {
                String::class.java -> field.set(target, section.getString(key, field.get(target) as String))
                Int::class.java -> field.setInt(target, section.getInt(key, field.getInt(target)))
                Long::class.java -> field.setLong(target, section.getLong(key, field.getLong(target)))
                Boolean::class.java -> field.setBoolean(target, section.getBoolean(key, field.getBoolean(target)))
                else -> if (BlinkSection::class.java.isAssignableFrom(field.type)) {
                    section.getConfigurationSection(key)?.let { fill(field.get(target), it) }
                }
            }
        }
    }
}
