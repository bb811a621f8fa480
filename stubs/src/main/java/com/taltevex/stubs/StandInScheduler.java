// Stand-in of the server's scheduler for the stand-in server (the Bukkit API only has the interface).
package com.taltevex.stubs;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sync tasks run on one main thread ("Server thread"); async tasks are timed by a timer thread
 * and run on a cached pool. One tick is 50 ms. A repeating async task never overlaps itself.
 */
public class StandInScheduler implements BukkitScheduler {

    /**
     * Delays and periods become wall-clock milliseconds, at 50 per tick. The server's scheduler
     * instead counts ticks of its main loop, so there a slow tick holds tasks back, while here it
     * does not.
     */
    private static final long TICK_MS = 50L;
    /** Folia mode: Folia's server class is on the class path (see README.md). */
    private static final boolean FOLIA = folia();

    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private volatile Thread mainThread;
    // The threads are shared with the regionized schedulers (StandInRegionScheduler).
    final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Server thread");
        mainThread = thread;
        return thread;
    });
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Scheduler Timer");
        thread.setDaemon(true);
        return thread;
    });
    final ExecutorService async = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Craft Scheduler Thread - " + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs work of the server itself on the main thread. */
    public <T> Future<T> runOnMain(Callable<T> work) {
        return main.submit(work);
    }

    /** Runs the server's own per-tick work on the main thread, once every tick. */
    public void runEveryTick(Runnable work) {
        main.scheduleAtFixedRate(work, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** Stops all threads; queued tasks are dropped. */
    public void shutdown() {
        tasks.values().forEach(Task::cancel);
        main.shutdownNow();
        timer.shutdownNow();
        async.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.get(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks.values()) {
            if (task.owner.equals(plugin)) {
                task.cancel();
            }
        }
    }

    /** A period below 1 tick means run once. In Folia mode every task is refused, as Folia does. */
    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (FOLIA) {
            throw new UnsupportedOperationException("Folia has no Bukkit scheduler; use the regionized schedulers");
        }
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, period > 0);
        tasks.put(task.id, task);
        long delayMs = Math.max(0, delay) * TICK_MS;
        Runnable body = sync ? task::runOnce : () -> {
            if (task.running.compareAndSet(false, true)) {
                async.execute(task::runOnce);
            }
        };
        ScheduledExecutorService executor = sync ? main : timer;
        task.future = period > 0
                ? executor.scheduleAtFixedRate(body, delayMs, period * TICK_MS, TimeUnit.MILLISECONDS)
                : executor.schedule(body, delayMs, TimeUnit.MILLISECONDS);
        if (task.cancelled) {
            task.future.cancel(false);
        }
        return task;
    }

    private static boolean folia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private final class Task implements BukkitTask {

        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean repeating;
        private final AtomicBoolean running = new AtomicBoolean();
        private volatile ScheduledFuture<?> future;
        private volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, boolean repeating) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.repeating = repeating;
        }

        void runOnce() {
            try {
                if (!cancelled) {
                    runnable.run();
                }
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName()
                        + " generated an exception", t);
            } finally {
                running.set(false);
                if (!repeating) {
                    tasks.remove(id);
                }
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
            ScheduledFuture<?> scheduled = future;
            if (scheduled != null) {
                scheduled.cancel(false);
            }
        }
    }
}
