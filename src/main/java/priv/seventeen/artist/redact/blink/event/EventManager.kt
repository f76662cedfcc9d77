package priv.seventeen.artist.redact.blink.event

import org.bukkit.event.HandlerList
import priv.seventeen.artist.redact.blink.bukkitPlugin

object EventManager {

    /** Drops every event listener of the plugin. */
    fun unregisterAll() = HandlerList.unregisterAll(bukkitPlugin)
}
