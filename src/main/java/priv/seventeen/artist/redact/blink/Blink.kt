package priv.seventeen.artist.redact.blink

import org.bukkit.plugin.java.JavaPlugin

/** The running plugin. BlinkGeneratedMain sets it first thing in onLoad. */
lateinit var bukkitPlugin: JavaPlugin
