/* Stand-in for the Bukkit API's BukkitRunnable, not the real one: a timer run by the stand-in server's ticks. */
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable, BukkitTask {

    private long nextTick;
    private long period;
    private boolean cancelled;

    /**
     * First runs delay ticks from now, then every period ticks until cancelled.
     */
    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.nextTick = plugin.getServer().getCurrentTick() + delay;
        this.period = period;
        plugin.getServer().schedule(this);
        return this;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Called by the stand-in server on every tick; runs the task when it is due.
     */
    public void tick(long currentTick) {
        if (!cancelled && currentTick == nextTick) {
            nextTick += period;
            run();
        }
    }
}
