// Stand-in of the Paper API (Folia's schedulers) for the stand-in server.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the global region's tick thread. */
public interface GlobalRegionScheduler {

    /** Runs the task on the next tick. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);

    void cancelTasks(Plugin plugin);
}
