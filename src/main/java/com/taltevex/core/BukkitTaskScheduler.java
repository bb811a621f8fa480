/*
 * Runs plugin tasks on the Bukkit scheduler, where global, entity and main-thread work all share
 * the one primary thread. Entity tasks become global tasks that check the entity's validity when
 * they run, and async tasks go to Bukkit's async pool.
 */
package com.taltevex.core;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Scheduler for Spigot/Paper: one main thread serves the global region and every entity.
 */
public class BukkitTaskScheduler implements TaskScheduler {

    private final Plugin plugin;

    public BukkitTaskScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Looked up on each call instead of being kept in a field.
     */
    private BukkitScheduler scheduler() {
        return plugin.getServer().getScheduler();
    }

    @Override
    public void runAsync(Runnable task) {
        scheduler().runTaskAsynchronously(plugin, task);
    }

    @Override
    public void runGlobal(Runnable task) {
        // Already on the main thread: run inline.
        if (isGlobalThread()) {
            // Runs synchronously, so the task finishes before runGlobal returns; off the main
            // thread, runTask queues it for a later tick.
            task.run();
            return;
        }
        scheduler().runTask(plugin, task);
    }

    @Override
    public void runOnEntity(Entity entity, Runnable task, Runnable retiredTask) {
        // A null entity runs the task as a plain global task, with no validity check and no
        // retired callback.
        if (entity == null) {
            runGlobal(task);
            return;
        }
        // The entity is judged when the task runs; a removed entity gets the retired callback.
        runGlobal(() -> {
            if (entity.isValid()) {
                task.run();
            } else if (retiredTask != null) {
                retiredTask.run();
            }
        });
    }

    @Override
    public boolean isGlobalThread() {
        return Bukkit.isPrimaryThread();
    }

    @Override
    public boolean isEntityThread(Entity entity) {
        // The entity is not consulted, since every entity lives on the main thread.
        return Bukkit.isPrimaryThread();
    }

    @Override
    public void runAsyncDelayed(Runnable task, long delayTicks) {
        // Delays below one tick are raised to one; for example, 0 or -5 becomes 1.
        scheduler().runTaskLaterAsynchronously(plugin, task, Math.max(1, delayTicks));
    }

    @Override
    public int runAsyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        // The returned id is what cancelTask takes to stop this timer.
        return scheduler().runTaskTimerAsynchronously(plugin, task, Math.max(1, delayTicks),
                Math.max(1, periodTicks)).getTaskId();
    }

    @Override
    public void cancelTask(int taskId) {
        scheduler().cancelTask(taskId);
    }

    @Override
    public void cancelAll() {
        scheduler().cancelTasks(plugin);
    }
}
