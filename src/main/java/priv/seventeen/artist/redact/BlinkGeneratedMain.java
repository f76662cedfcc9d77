/*
 * Plugin entry point that runs the lifecycle table from Bukkit's load, enable and disable
 * callbacks. onLoad sets up the runtime, logging and dependencies, registers hooks, then fires
 * LOAD. onEnable resets events, fires ENABLE and schedules ACTIVE. onDisable fires DISABLE, then
 * tears down events and hooks.
 */
package priv.seventeen.artist.redact;

import org.bukkit.plugin.java.JavaPlugin;

import priv.seventeen.artist.redact.blink.BlinkKt;
import priv.seventeen.artist.redact.blink.BlinkLog;
import priv.seventeen.artist.redact.blink.bootstrap.KotlinBootstrap;
import priv.seventeen.artist.redact.blink.event.EventManager;
import priv.seventeen.artist.redact.blink.lifecycle.LifeCycle;
import priv.seventeen.artist.redact.blink.lifecycle.LifeCycleManager;
import priv.seventeen.artist.redact.blink.loader.DependencyLoader;

public class BlinkGeneratedMain extends JavaPlugin {

    @Override
    public void onLoad() {
        KotlinBootstrap.bootstrap(this);
        BlinkKt.setBukkitPlugin(this);
        BlinkLog.INSTANCE.initPrefix();
        DependencyLoader.INSTANCE.loadAll(this);
        // Hooks are registered before the LOAD trigger so that it has entries to run.
        BlinkGeneratedLifeCycle.registerAll();
        LifeCycleManager.INSTANCE.trigger(LifeCycle.LOAD);
    }

    @Override
    public void onEnable() {
        BlinkGeneratedEvents.registerAll();
        LifeCycleManager.INSTANCE.trigger(LifeCycle.ENABLE);
        // ACTIVE fires on the first server tick after enabling
        getServer().getScheduler().runTask(this, () -> LifeCycleManager.INSTANCE.trigger(LifeCycle.ACTIVE));
    }

    @Override
    public void onDisable() {
        LifeCycleManager.INSTANCE.trigger(LifeCycle.DISABLE);
        EventManager.INSTANCE.unregisterAll();
        // Clearing only after DISABLE has run lets the disable hook fire first.
        LifeCycleManager.INSTANCE.clear();
    }
}
