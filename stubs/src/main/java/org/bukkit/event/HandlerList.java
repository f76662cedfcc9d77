// Stand-in for the Bukkit server API: only what Redact calls. The stand-in server fires no events, so no
// listener is ever registered and there is nothing to remove.
package org.bukkit.event;

import org.bukkit.plugin.Plugin;

public final class HandlerList {

    private HandlerList() {
    }

    public static void unregisterAll(Plugin plugin) {
    }
}
