// Stand-in for the Bukkit server API: only what Redact calls.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

/** Service registry shared by the plugins of one server; any thread may call it. */
public final class ServicesManager {

    private final List<RegisteredServiceProvider<?>> registrations = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    /** The highest-priority registration of the service, the earliest among equals; null when there is none. */
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> registration : registrations) {
            if (registration.service == service && (best == null || registration.priority.compareTo(best.priority) > 0)) {
                best = registration;
            }
        }
        return (RegisteredServiceProvider<T>) best;
    }

    public synchronized void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin == plugin);
    }
}
