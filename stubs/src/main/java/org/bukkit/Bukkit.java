// Stand-in for the Bukkit server API: only what Redact calls.
package org.bukkit;

import org.bukkit.plugin.ServicesManager;

public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    /** The stand-in server sets itself here on start and null on stop. */
    public static void setServer(Server running) {
        server = running;
    }

    public static ServicesManager getServicesManager() {
        Server running = server;
        if (running == null) {
            throw new IllegalStateException("No server is running");
        }
        return running.getServicesManager();
    }
}
