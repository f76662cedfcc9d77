// Stand-in for the Bukkit server API: only what Redact calls.
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

    /** Runs the task on the next server tick. */
    public void runTask(Plugin plugin, Runnable task) {
        pending.add(task);
    }

    /** Called by the stand-in server once a tick; tasks added meanwhile wait for the next one. */
    public void tick() {
        for (int count = pending.size(); count > 0; count--) {
            Runnable task = pending.poll();
            try {
                task.run();
            } catch (Throwable failure) {
                Logger.getLogger("Server").log(Level.WARNING, "A scheduled task failed", failure);
            }
        }
    }
}
