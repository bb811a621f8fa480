// Stand-in of the Paper API (Folia's schedulers) for the stand-in server.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the thread that owns one entity. */
public interface EntityScheduler {

    /**
     * Runs the task on the next tick; retired (may be null) runs instead when the entity is removed
     * before that. Null when the entity is already removed: then neither runs.
     */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
