// Stand-in for the Bukkit API (no registry here serves it): timers that the stand-in server ticks, 20 ticks a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private static final List<BukkitRunnable> TIMERS = new ArrayList<>();
    private long ticksLeft;
    private long period;
    private boolean cancelled;

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        this.ticksLeft = delay;
        this.period = period;
        TIMERS.add(this);
        return this::cancel;
    }

    public void cancel() {
        cancelled = true;
    }

    // One server tick: runs each timer that is due.
    public static void tick() {
        TIMERS.removeIf(task -> task.cancelled);
        for (BukkitRunnable task : new ArrayList<>(TIMERS)) {
            if (!task.cancelled && --task.ticksLeft <= 0) {
                task.ticksLeft = task.period;
                task.run();
            }
        }
    }
}
