// Stand-in for the Bukkit server API: only what Redact calls. A section is one YAML mapping; keys are looked
// up as they stand, without Bukkit's dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> values = new LinkedHashMap<>();

    protected ConfigurationSection() {
    }

    /** Keys in file order; nested keys are never listed. */
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }

    /** The nested mapping under the key, or null when the value is missing or no mapping. */
    public ConfigurationSection getConfigurationSection(String path) {
        if (!(values.get(path) instanceof Map<?, ?> map)) {
            return null;
        }
        ConfigurationSection section = new ConfigurationSection();
        map.forEach((key, value) -> section.values.put(String.valueOf(key), value));
        return section;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number number ? number.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean flag ? flag : def;
    }

    /** The scalar items of the list under the key as strings; empty when there is no list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (values.get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }
}
