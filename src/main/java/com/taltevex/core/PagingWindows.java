/*
 * Decides whether time-stamped rows may be shown and tracks a cursor for reading them in pages.
 * PagingState stays at the last full page's row while pages keep coming back full. Otherwise it
 * falls back to a window of WINDOW_MS behind the newest timestamp seen: with maxSeen 10000 the
 * cursor is 8000.
 */
package com.taltevex.core;

public final class PagingWindows {
    public static final long WINDOW_MS = 2_000L;

    private PagingWindows() {
    }

    public static boolean isNewerThan(long ts, Long lastExposedLiveTs) {
        return lastExposedLiveTs == null || ts > lastExposedLiveTs;
    }

    public static boolean isAllowed(boolean isInLiveWindow, long ts, Long lastExposedLiveTs) {
        return isAllowedWithOverride(isInLiveWindow, ts, lastExposedLiveTs, false);
    }

    /**
     * A row in the live window is refused unless allowOnline is set. Otherwise it passes only when
     * it is strictly newer: with a last timestamp of 5000, a ts of 5000 fails and 5001 passes.
     */
    public static boolean isAllowedWithOverride(boolean isInLiveWindow, long ts, Long lastExposedLiveTs, boolean allowOnline) {
        if (!allowOnline && isInLiveWindow) {
            return false;
        }
        return isNewerThan(ts, lastExposedLiveTs);
    }

    public static boolean implies(boolean current, boolean expected) {
        // Material implication: false only when current is true and expected is false.
        return !current || expected;
    }

    public static final class PagingState {
        private long maxSeen = -1L;

        private long pageTs;
        private String pageId = "";

        private boolean paging;

        public PagingState(long initialMaxSeen) {
            this.maxSeen = initialMaxSeen;
        }

        public long getCursorTs() {
            return paging ? pageTs : maxSeen - WINDOW_MS;
        }

        public String getCursorId() {
            return paging ? pageId : "";
        }

        public boolean isPaging() {
            return paging;
        }

        public long getMaxSeen() {
            return maxSeen;
        }

        /**
         * An empty batch ends paging but keeps maxSeen. A batch at the limit, for example 50 of
         * 50, stores the last row as the next cursor; a shorter batch turns paging off.
         */
        public void update(int count, int limit, long lastRowTs, String lastRowId) {
            if (count == 0) {
                paging = false;
                return;
            }
            maxSeen = Math.max(maxSeen, lastRowTs);
            paging = count >= limit;
            if (paging) {
                pageTs = lastRowTs;
                pageId = lastRowId;
            }
        }
    }
}
