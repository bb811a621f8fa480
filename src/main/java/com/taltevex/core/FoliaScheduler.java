/*
 * Adapts the TaskScheduler contract to Folia's region schedulers by looking up every needed
 * scheduler method once, reflectively, in the constructor and invoking those Method handles later,
 * so the class loads without compiling against the Folia API. Each Runnable is wrapped into a
 * consumer before it is handed to a scheduler. Global and entity work runs inline when the current
 * thread already owns the target, and is queued otherwise. Only repeating async tasks are tracked:
 * each gets an id from a counter, and its handle goes into a concurrent map that cancelTask and
 * cancelAll consume.
 */
package com.taltevex.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Folia scheduler implementation via reflection so the same jar runs on
 * Spigot/Paper (which lack the Folia classes).
 *
 * <p>All scheduler entry points take a {@code Consumer<ScheduledTask>};
 * tasks are wrapped with {@code toConsumer(Runnable)}.
 */
public class FoliaScheduler implements TaskScheduler {

    /**
     * Passed as the owning plugin on every scheduling call, and also supplies the server and the
     * logger.
     */
    private final Plugin plugin;
    /**
     * Both scheduler objects are fetched once and reused as the receivers of the reflective calls
     * below.
     */
    private final Object asyncScheduler;
    private final Object globalScheduler;
    private final Method asyncRunNow;
    private final Method asyncRunDelayed;
    private final Method asyncRunAtFixedRate;
    private final Method globalRun;
    private final Method entityGetScheduler;
    private final Method entityRun;
    private final Method isGlobalTickThread;
    private final Method isOwnedByCurrentRegion;
    private final Method scheduledTaskCancel;
    /** Maps the ids handed to callers to the ScheduledTask they cancel. */
    private final Map<Integer, Object> tasks = new ConcurrentHashMap<>();
    /**
     * Incremented before use, so the first id handed out is 1 and differs from the -1 failure
     * value.
     */
    private final AtomicInteger taskIds = new AtomicInteger(0);

    /**
     * Any missing class or method aborts construction with IllegalStateException, so a live
     * instance always has every Method field set.
     */
    public FoliaScheduler(Plugin plugin) {
        this.plugin = plugin;
        try {
            // Get scheduler objects
            Server server = plugin.getServer();
            asyncScheduler = Server.class.getMethod("getAsyncScheduler").invoke(server);
            globalScheduler = Server.class.getMethod("getGlobalRegionScheduler").invoke(server);

            // AsyncScheduler methods — receive Consumer<ScheduledTask>
            Class<?> asyncClass = Class.forName("io.papermc.paper.threadedregions.scheduler.AsyncScheduler");
            asyncRunNow = asyncClass.getMethod("runNow", Plugin.class, Consumer.class);
            asyncRunDelayed = asyncClass.getMethod("runDelayed", Plugin.class, Consumer.class,
                    long.class, TimeUnit.class);
            asyncRunAtFixedRate = asyncClass.getMethod("runAtFixedRate", Plugin.class, Consumer.class,
                    long.class, long.class, TimeUnit.class);

            // GlobalRegion scheduler — also a Consumer<ScheduledTask>
            Class<?> globalClass = Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
            globalRun = globalClass.getMethod("run", Plugin.class, Consumer.class);

            // Entity scheduler — Consumer<ScheduledTask> plus the retired callback
            Class<?> entityClass = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler");
            entityGetScheduler = Entity.class.getMethod("getScheduler");
            // The third parameter is the callback the entity scheduler takes for a retired entity,
            // which is why retiredTask is passed straight through below.
            entityRun = entityClass.getMethod("run", Plugin.class, Consumer.class, Runnable.class);

            // Ownership checks used to run work inline when already on the right thread.
            isGlobalTickThread = Server.class.getMethod("isGlobalTickThread");
            isOwnedByCurrentRegion = Server.class.getMethod("isOwnedByCurrentRegion", Entity.class);

            // ScheduledTask — the handle every scheduling call returns
            Class<?> taskClass = Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask");
            scheduledTaskCancel = taskClass.getMethod("cancel");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to initialize Folia scheduler adapter", e);
        }
    }

    @Override
    public void runAsync(Runnable task) {
        try {
            // No inline check here: async work is always queued, and a failure inside the
            // scheduler call is rethrown with the real cause through unwrap.
            asyncRunNow.invoke(asyncScheduler, plugin, toConsumer(task));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to schedule async task", unwrap(e));
        }
    }

    @Override
    public void runGlobal(Runnable task) {
        // Already on the global tick thread: run inline.
        if (isGlobalThread()) {
            task.run();
            return;
        }
        try {
            globalRun.invoke(globalScheduler, plugin, toConsumer(task));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to schedule global task", unwrap(e));
        }
    }

    @Override
    public void runOnEntity(Entity entity, Runnable task, Runnable retiredTask) {
        if (entity == null) {
            // No entity: run as global work.
            runGlobal(task);
            return;
        }
        // Already on the entity's owning region: run inline.
        if (isEntityThread(entity)) {
            task.run();
            return;
        }

        try {
            // The entity scheduler is fetched on each call because it belongs to the specific
            // entity.
            Object entityScheduler = entityGetScheduler.invoke(entity);
            Object scheduled = entityRun.invoke(entityScheduler, plugin, toConsumer(task), retiredTask);
            // No handle returned: the entity is already retired.
            if (scheduled == null && retiredTask != null) {
                retiredTask.run();
            }
        } catch (ReflectiveOperationException e) {
            // The retired callback also runs on failure, so a future from callOnEntity is failed
            // instead of never completing.
            plugin.getLogger().log(Level.SEVERE, "Failed to schedule entity task", e);
            if (retiredTask != null) {
                retiredTask.run();
            }
        }
    }

    @Override
    public boolean isGlobalThread() {
        try {
            // The Boolean result is unboxed by the cast, and a reflective failure counts as not
            // being on the thread.
            return (boolean) isGlobalTickThread.invoke(plugin.getServer());
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    @Override
    public boolean isEntityThread(Entity entity) {
        try {
            // The same fallback as isGlobalThread applies, so runOnEntity queues the task when
            // ownership cannot be determined.
            return (boolean) isOwnedByCurrentRegion.invoke(plugin.getServer(), entity);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    @Override
    public void runAsyncDelayed(Runnable task, long delayTicks) {
        // Unlike runAsync, failures here are logged and swallowed. For example, 20 ticks becomes
        // 1000 ms, and 0 or a negative delay becomes 1 tick, or 50 ms.
        try {
            // Delays are given in ticks (at least one); one tick is 50 ms.
            asyncRunDelayed.invoke(asyncScheduler, plugin, toConsumer(task),
                    Math.max(1, delayTicks) * 50L, TimeUnit.MILLISECONDS);
        } catch (ReflectiveOperationException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to run delayed async task", e);
        }
    }

    @Override
    public int runAsyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        try {
            // For example, delay 0 and period 20 mean a first run after 50 ms and then one every
            // 1000 ms.
            Object scheduledTask = asyncRunAtFixedRate.invoke(asyncScheduler, plugin, toConsumer(task),
                    Math.max(1, delayTicks) * 50L, Math.max(1, periodTicks) * 50L, TimeUnit.MILLISECONDS);
            // The id is taken only after scheduling succeeds, so a failed call consumes no id.
            int id = taskIds.incrementAndGet();
            tasks.put(id, scheduledTask);
            return id;
        } catch (ReflectiveOperationException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to run repeating async task", e);
            // -1 tells the caller that nothing was scheduled, and cancelTask(-1) finds no entry.
            return -1;
        }
    }

    @Override
    public void cancelTask(int taskId) {
        // Removing before cancelling makes a second cancel with the same id, or an unknown id, a
        // no-op.
        Object scheduledTask = tasks.remove(taskId);
        if (scheduledTask != null) {
            try {
                scheduledTaskCancel.invoke(scheduledTask);
            } catch (ReflectiveOperationException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to cancel task", e);
            }
        }
    }

    @Override
    public void cancelAll() {
        // This cancels every tracked repeating handle before the map is emptied.
        for (Object scheduledTask : tasks.values()) {
            try {
                scheduledTaskCancel.invoke(scheduledTask);
            } catch (ReflectiveOperationException ignored) {
                // best effort on shutdown
            }
        }
        tasks.clear();
        // Also cancel anything of this plugin still queued on the Folia schedulers.
        cancelTasksOn("io.papermc.paper.threadedregions.scheduler.AsyncScheduler", asyncScheduler);
        cancelTasksOn("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler", globalScheduler);
    }

    private void cancelTasksOn(String schedulerClass, Object scheduler) {
        try {
            // The class and method are looked up by name on each call, and any failure, runtime
            // errors included, is logged at FINE so shutdown continues.
            Class.forName(schedulerClass).getMethod("cancelTasks", Plugin.class).invoke(scheduler, plugin);
        } catch (ReflectiveOperationException | RuntimeException e) {
            plugin.getLogger().log(Level.FINE, "Could not cancel tasks on " + schedulerClass, e);
        }
    }

    private static Throwable unwrap(ReflectiveOperationException e) {
        // For example, an InvocationTargetException wrapping an IllegalArgumentException yields
        // that IllegalArgumentException, while an IllegalAccessException or a target without a
        // cause is returned unchanged.
        return (e instanceof InvocationTargetException ite && ite.getCause() != null)
                ? ite.getCause() : e;
    }

    /**
     * Folia's scheduler API takes {@code Consumer<ScheduledTask>} rather than a
     * plain {@link Runnable}; the task body ignores the handle.
     */
    private static Consumer<Object> toConsumer(Runnable task) {
        return ignoredHandle -> task.run();
    }
}
