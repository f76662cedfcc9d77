// Stand-in for the Bukkit server API: only what Redact calls.
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
