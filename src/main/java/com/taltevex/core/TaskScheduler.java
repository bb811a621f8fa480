package com.taltevex.core;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Entity;

/**
 * Abstraction over Bukkit and Folia schedulers.
 */
public interface TaskScheduler {

    void runAsync(Runnable task);

    void runGlobal(Runnable task);

    /**
     * Runs a task on an entity's owner thread. If the entity is retired before
     * the task can run, nothing else is called.
     */
    default void runOnEntity(Entity entity, Runnable task) {
        runOnEntity(entity, task, null);
    }

    /**
     * Runs a task on an entity's owner thread; {@code retiredTask} runs instead
     * when the entity is gone or the task cannot be scheduled.
     */
    void runOnEntity(Entity entity, Runnable task, Runnable retiredTask);

    /**
     * Runs entity-local work after a delay given in ticks.
     */
    default void runOnEntityDelayed(Entity entity, Runnable task, long delayTicks) {
        runOnEntityDelayed(entity, task, null, delayTicks);
    }

    /**
     * Delayed entity-local work with the same retirement callback contract as
     * {@link #runOnEntity(Entity, Runnable, Runnable)}.
     */
    default void runOnEntityDelayed(Entity entity, Runnable task, Runnable retiredTask, long delayTicks) {
        // The delay runs on the async scheduler and the entity hop happens only when it ends, so
        // retirement is judged at that moment, not at call time. A delay below one tick becomes
        // one tick.
        runAsyncDelayed(() -> runOnEntity(entity, task, retiredTask), Math.max(1, delayTicks));
    }

    boolean isGlobalThread();

    boolean isEntityThread(Entity entity);

    /**
     * Runs a callable on the global-region thread and returns a future that is
     * completed with its result, or exceptionally if it throws.
     */
    default <T> CompletableFuture<T> callGlobal(Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            // If scheduling itself throws, the caller gets a failed future instead of the
            // exception. An implementation may run the task inline here, so the future can already
            // be complete on return.
            runGlobal(() -> completeFuture(future, task));
        } catch (RuntimeException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Runs a callable on the entity's thread. If the entity is retired, the
     * future fails with {@link EntityUnavailableException}.
     */
    default <T> CompletableFuture<T> callOnEntity(Entity entity, Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            // The retired callback fails the future with EntityUnavailableException, so callers
            // can tell a gone entity apart from an exception thrown by the task.
            runOnEntity(entity, () -> completeFuture(future, task),
                    () -> future.completeExceptionally(new EntityUnavailableException()));
        } catch (RuntimeException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    void runAsyncDelayed(Runnable task, long delayTicks);

    /**
     * Runs a repeating async task.
     *
     * @param task the task to run
     * @param delayTicks initial delay in ticks
     * @param periodTicks period in ticks
     * @return task id (generated on Folia)
     */
    int runAsyncRepeating(Runnable task, long delayTicks, long periodTicks);

    void cancelTask(int taskId);

    void cancelAll();

    /**
     * Used to fail futures whose entity was retired before the task could run.
     */
    final class EntityUnavailableException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        public EntityUnavailableException() {
            super("Entity is no longer available (logged out or removed)");
        }
    }

    /**
     * Catches every Throwable, Errors included, so the future is always completed and never left
     * pending when the task throws.
     */
    private static <T> void completeFuture(CompletableFuture<T> future, Callable<T> task) {
        try {
            future.complete(task.call());
        } catch (Throwable t) {
            future.completeExceptionally(t);
        }
    }
}
