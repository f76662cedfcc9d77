// Stand-in for the Bukkit server API: only what Redact calls.
package org.bukkit.plugin;

/**
 * Bukkit's class also offers getService, getPlugin and getPriority.
 */
public final class RegisteredServiceProvider<T> {

    final Class<T> service;
    final T provider;
    final Plugin plugin;
    final ServicePriority priority;

    RegisteredServiceProvider(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        this.service = service;
        this.provider = provider;
        this.plugin = plugin;
        this.priority = priority;
    }

    public T getProvider() {
        return provider;
    }
}
