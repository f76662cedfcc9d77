/*
 * Rebuilds the lifecycle table by clearing it and then binding the bootstrap singleton's enable
 * and disable hooks, each with 0 and a readable label.
 */
package priv.seventeen.artist.redact;

import priv.seventeen.artist.redact.blink.lifecycle.LifeCycle;
import priv.seventeen.artist.redact.blink.lifecycle.LifeCycleManager;

public class BlinkGeneratedLifeCycle {

    public static void registerAll() {
        // Clearing first means a repeated call replaces the table instead of adding these hooks a
        // second time.
        LifeCycleManager.INSTANCE.clear();
        LifeCycleManager.INSTANCE.register(LifeCycle.ENABLE, 0, () -> Bootstrap.INSTANCE.onEnable(), "Bootstrap#onEnable");
        LifeCycleManager.INSTANCE.register(LifeCycle.DISABLE, 0, () -> Bootstrap.INSTANCE.onDisable(), "Bootstrap#onDisable");
    }
}
