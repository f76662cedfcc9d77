// Stand-in for the Bukkit server API: only what Redact calls.
package org.bukkit;

import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();
}
