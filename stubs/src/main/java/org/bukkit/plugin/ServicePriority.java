// Stand-in for the Bukkit server API: only what Redact calls.
package org.bukkit.plugin;

/** Lowest first, so a later constant outranks an earlier one. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
