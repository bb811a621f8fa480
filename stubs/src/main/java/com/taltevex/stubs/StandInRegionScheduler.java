// Stand-in server part: Folia's regionized schedulers (Server.getAsyncScheduler,
// getGlobalRegionScheduler, Entity.getScheduler) as the stand-in server serves them, on the threads of
// its StandInScheduler: the one main thread is the global region and owns every entity; async tasks
// are timed by the timer thread and run on the async pool. Paper has them too; in Folia mode (see
// README.md) they are the only schedulers, as the Bukkit scheduler refuses.
package com.taltevex.stubs;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public class StandInRegionScheduler {

    private final StandInScheduler scheduler;
    /** Tasks not yet done or cancelled, for cancelTasks. */
    private final Set<Task> tasks = ConcurrentHashMap.newKeySet();
    private final AsyncScheduler async = new Async();
    private final GlobalRegionScheduler global = new Global();

    public StandInRegionScheduler(StandInScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public AsyncScheduler getAsyncScheduler() {
        return async;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return global;
    }

    /** The scheduler of one entity: its tasks run on the main thread while the entity is valid. */
    public EntityScheduler getEntityScheduler(Entity entity) {
        return (plugin, task, retired) -> {
            if (!entity.isValid()) {
                return null;
            }
            return schedule(plugin, entity, task, retired, false, 0, 0);
        };
    }

    private final class Async implements AsyncScheduler {

        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return schedule(plugin, this, task, null, true, 0, 0);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            return schedule(plugin, this, task, null, true, unit.toMillis(delay), 0);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay,
                long period, TimeUnit unit) {
            return schedule(plugin, this, task, null, true, unit.toMillis(initialDelay), unit.toMillis(period));
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            cancelAll(plugin, this);
        }
    }

    private final class Global implements GlobalRegionScheduler {

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return schedule(plugin, this, task, null, false, 0, 0);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            cancelAll(plugin, this);
        }
    }

    private void cancelAll(Plugin plugin, Object owner) {
        for (Task task : tasks) {
            if (task.plugin.equals(plugin) && task.owner == owner) {
                task.cancel();
            }
        }
    }

    /**
     * owner is the scheduler (or entity) the task belongs to. A period of 0 means run once. Async
     * tasks go to the pool (a repeating one never overlaps itself), the others to the main thread,
     * where an entity task whose entity is no longer valid runs retired instead.
     */
    private ScheduledTask schedule(Plugin plugin, Object owner, Consumer<ScheduledTask> body, Runnable retired,
            boolean async, long delayMs, long periodMs) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, owner, body, retired, periodMs > 0);
        tasks.add(task);
        Runnable run = !async ? task::runOnce : () -> {
            if (task.running.compareAndSet(false, true)) {
                scheduler.async.execute(task::runOnce);
            }
        };
        var executor = async ? scheduler.timer : scheduler.main;
        task.future = periodMs > 0
                ? executor.scheduleAtFixedRate(run, Math.max(0, delayMs), periodMs, TimeUnit.MILLISECONDS)
                : executor.schedule(run, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
        if (task.cancelled) {
            task.future.cancel(false);
        }
        return task;
    }

    private final class Task implements ScheduledTask {

        private final Plugin plugin;
        private final Object owner;
        private final Consumer<ScheduledTask> body;
        private final Runnable retired;
        private final boolean repeating;
        private final AtomicBoolean running = new AtomicBoolean();
        private volatile Future<?> future;
        private volatile boolean cancelled;

        Task(Plugin plugin, Object owner, Consumer<ScheduledTask> body, Runnable retired, boolean repeating) {
            this.plugin = plugin;
            this.owner = owner;
            this.body = body;
            this.retired = retired;
            this.repeating = repeating;
        }

        void runOnce() {
            try {
                if (cancelled) {
                    return;
                }
                if (owner instanceof Entity entity && !entity.isValid()) {
                    if (retired != null) {
                        retired.run();
                    }
                } else {
                    body.accept(this);
                }
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task for " + plugin.getDescription().getFullName()
                        + " generated an exception", t);
            } finally {
                running.set(false);
                if (!repeating) {
                    tasks.remove(this);
                }
            }
        }

        @Override
        public CancelledState cancel() {
            if (cancelled) {
                return CancelledState.CANCELLED_ALREADY;
            }
            cancelled = true;
            tasks.remove(this);
            Future<?> scheduled = future;
            if (scheduled != null) {
                scheduled.cancel(false);
            }
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }
}
