package com.taltevex.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Sliding-window rate limiter — rolling window per key.
 *
 * <p>Old timestamps are evicted on every check so the per-key deque stays bounded.
 *
 * <p>Call {@link #cleanup()} periodically to evict
 * empty keys and free memory.
 */
public final class RateLimiter {

    // key → ArrayDeque<epoch-millis>
    private final Map<String, Deque<Long>> windows = new ConcurrentHashMap<>();

    private final long windowMillis;
    private final LongSupplier clock;

    /** Uses system time. */
    public RateLimiter(long windowMillis) {
        this(windowMillis, System::currentTimeMillis);
    }

    /** Package-private constructor with an injectable clock. */
    RateLimiter(long windowMillis, LongSupplier clock) {
        this.windowMillis = windowMillis;
        this.clock = clock;
    }

    /**
     * Returns {@code true} if the key is allowed to proceed (i.e. fewer than
     * {@code maxPerWindow} events have occurred in the current rolling window).
     * If allowed, the current timestamp is recorded.
     *
     * @param key unique identifier
     * @param maxPerWindow maximum allowed requests within the window
     */
    public boolean tryAcquire(String key, int maxPerWindow) {
        if (maxPerWindow <= 0) {
            return true; // 0 or negative = unlimited (disabled)
        }
        long now = clock.getAsLong();
        Deque<Long> q = windows.computeIfAbsent(key, k -> new ArrayDeque<>());
        // Every read and write of a key's deque happens under that deque's own monitor. The map
        // only guards creation of the deque.
        synchronized (q) {
            // cleanup may have dropped this deque from the map before the lock was taken; a
            // timestamp recorded in it would be lost, so the map's current deque is used instead.
            if (windows.get(key) != q) {
                return tryAcquire(key, maxPerWindow);
            }
            evictExpired(q, now);
            if (q.size() >= maxPerWindow) {
                return false;
            }
            // Only allowed calls are recorded, so refused attempts do not extend the wait.
            q.addLast(now);
            return true;
        }
    }

    /**
     * Returns the number of seconds until the next slot opens for {@code key}.
     * Returns 0 if a slot is immediately available.
     */
    public long retryAfterSeconds(String key, int maxPerWindow) {
        Deque<Long> q = windows.get(key);
        if (q == null) {
            return 0L;
        }
        synchronized (q) {
            evictExpired(q, clock.getAsLong());
            if (q.size() < maxPerWindow || q.isEmpty()) {
                return 0L;
            }
            long oldest = q.peekFirst();
            long expiresAt = oldest + windowMillis;
            long wait = expiresAt - clock.getAsLong();
            // Rounded up to whole seconds and never below 1 while the key is full. Example: 1500
            // ms left gives (1500 + 999) / 1000 = 2.
            return Math.max(1L, (wait + 999L) / 1000L); // ceiling
        }
    }

    /** Removes all empty / fully-expired entries to prevent memory growth. */
    public void cleanup() {
        long now = clock.getAsLong();
        windows.entrySet().removeIf(e -> {
            Deque<Long> q = e.getValue();
            synchronized (q) {
                evictExpired(q, now);
                return q.isEmpty();
            }
        });
    }

    private void evictExpired(Deque<Long> q, long now) {
        long cutoff = now - windowMillis;
        // A timestamp exactly one window old counts as expired. Example: with a 60000 ms window,
        // an event at 1000 no longer counts at 61000.
        while (!q.isEmpty() && q.peekFirst() <= cutoff) {
            q.pollFirst();
        }
    }
}
