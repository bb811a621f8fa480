package com.taltevex.core;

import com.taltevex.data.InventoryData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToLongFunction;

/**
 * Builds and caches leaderboards from the inventory data.
 * Boards are computed on demand and recomputed at most once per refresh
 * interval, so a burst of reads does not re-rank every player.
 */
public final class LeaderboardManager {

    /**
     * The built-in boards.
     */
    public enum Category {
        /**
         * Each extractor clamps to non-negative, so a missing or negative statistic scores 0 and
         * rankPlayers leaves that player off the board.
         */
        PLAYTIME("playtime", "ticks", true, p -> statistic(p, "play_one_minute")),
        MOB_KILLS("mob_kills", "count", true, p -> statistic(p, "mob_kills")),
        PLAYER_KILLS("player_kills", "count", true, p -> statistic(p, "player_kills")),
        DEATHS("deaths", "count", true, p -> statistic(p, "deaths")),
        /**
         * The two statistics are added as longs, so two values near Integer.MAX_VALUE cannot
         * overflow.
         */
        DISTANCE("distance", "cm", true, p -> statistic(p, "walk_one_cm") + statistic(p, "sprint_one_cm")),
        JUMPS("jumps", "count", true, p -> statistic(p, "jump")),
        /**
         * LEVEL and MCMMO rank every player, not only those who share statistics.
         */
        LEVEL("level", "count", false, p -> Math.max(0, p.getLevel())),
        /**
         * A player with mcMMO off scores 0 and so is not ranked.
         */
        MCMMO("mcmmo", "count", false, p -> p.mcmmoEnabled ? Math.max(0, p.mcmmoPowerLevel) : 0);

        private final String id;
        private final String unit;
        /** Whether this board only ranks players who opted into statistics sharing. */
        final boolean needsStatistics;
        final ToLongFunction<InventoryData> value;

        Category(String id, String unit, boolean needsStatistics, ToLongFunction<InventoryData> value) {
            this.id = id;
            this.unit = unit;
            this.needsStatistics = needsStatistics;
            this.value = value;
        }

        public String id() {
            return id;
        }

        public String unit() {
            return unit;
        }

        public static Category byId(String id) {
            if (id == null) {
                return null;
            }
            // Matching ignores case, surrounding spaces and hyphen versus underscore, so "
            // Mob-Kills " resolves to MOB_KILLS.
            String normalized = id.trim().toLowerCase(Locale.ROOT).replace('-', '_');
            for (Category category : values()) {
                if (category.id.equals(normalized)) {
                    return category;
                }
            }
            return null;
        }
    }

    /** One ranked player. */
    public record LeaderboardEntryData(int rank, String name, String uuid, long value,
                                       boolean online, boolean bedrock, String skin) {
    }

    /** One ranked board; the label is {@code null} for built-in categories. */
    public record Leaderboard(String id, String unit, String label, List<LeaderboardEntryData> entries) {
    }

    /**
     * A custom board registered by the server, ranked from each player's
     * custom statistics map.
     */
    public record Metric(String id, String unit, String label) {
    }

    public interface DataSource {
        Iterable<InventoryData> players();

        boolean sharesStatistics(InventoryData player);

        boolean skillsEnabled();

        /**
         * Custom metrics to publish; none by default.
         */
        default Collection<Metric> customMetrics() {
            return List.of();
        }
    }

    private final DataSource source;
    private final List<Category> categories;
    private final int size;
    private final long refreshMillis;

    private final Object lock = new Object();
    private volatile Map<String, Leaderboard> cached = Collections.emptyMap();
    private volatile long builtAt;

    /**
     * Bumped by {@link #invalidate()}. A build that raced with an invalidation
     * must not publish its (possibly stale) result as fresh, so the next read
     * recomputes instead of waiting out the refresh interval.
     */
    private final AtomicLong generation = new AtomicLong();

    public LeaderboardManager(DataSource source, List<Category> categories, int size, int refreshSeconds) {
        this.source = source;
        // The list is copied, so later changes to the caller's list do not change which boards are
        // built.
        this.categories = List.copyOf(categories);
        // Board size is clamped to 1..50: 0 becomes 1 and 100 becomes 50.
        this.size = Math.max(1, Math.min(50, size));
        // The refresh interval is at least ten seconds and is kept in milliseconds as a long, so
        // 30 gives 30000.
        this.refreshMillis = Math.max(10, refreshSeconds) * 1000L;
    }

    /** The boards this manager ranks. */
    public List<Category> getCategories() {
        return categories;
    }

    /** How many players each board shows. */
    public int getSize() {
        return size;
    }

    /** All boards by id, recomputing them only when the cache expired. */
    public Map<String, Leaderboard> getBoards() {
        long now = System.currentTimeMillis();
        // This is the lock-free fast path. A builtAt of 0 means the boards were never built or
        // were invalidated.
        if (now - builtAt < refreshMillis && builtAt != 0) {
            return cached;
        }
        synchronized (lock) {
            // The check is repeated under the lock so callers that missed together do not each
            // rebuild. now was taken before waiting, so a build that finished meanwhile gives a
            // negative difference and is reused.
            if (now - builtAt >= refreshMillis || builtAt == 0) {
                // The generation is read before building, so an invalidate() during the build
                // shows up as a changed value.
                long startedAt = generation.get();
                cached = buildBoards();
                // An invalidation landed mid-build: hand back this result but do
                // not pin it for a whole refresh interval.
                builtAt = startedAt == generation.get() ? System.currentTimeMillis() : 0L;
            }
            return cached;
        }
    }

    /** One board, or {@code null} when it is not built. */
    public Leaderboard getBoard(Category category) {
        // Returns null for a category that is not configured, and for MCMMO while skills are
        // disabled.
        return getBoards().get(category.id());
    }

    /** One board by its id - built-in {@link Category} or a server-registered {@link Metric}. */
    public Leaderboard getBoardById(String id) {
        if (id == null) {
            return null;
        }
        Category builtIn = Category.byId(id);
        // A built-in id goes through byId's normalisation. Any other id is only trimmed and
        // lower-cased, so hyphens stay as given.
        return getBoards().get(builtIn != null ? builtIn.id() : id.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Drop the cached boards. Bumping the generation keeps an in-flight build
     * from republishing what was just cleared.
     */
    public void invalidate() {
        generation.incrementAndGet();
        // The old boards stay readable until the next getBoards call rebuilds them.
        builtAt = 0;
    }

    private Map<String, Leaderboard> buildBoards() {
        List<InventoryData> players = new ArrayList<>();
        List<InventoryData> sharing = new ArrayList<>();
        for (InventoryData player : source.players()) {
            // Entries without a name or UUID are skipped: every ranked entry carries both, and
            // ties are ordered by name.
            if (player == null || player.getPlayerName() == null || player.getPlayerUuid() == null) {
                continue;
            }
            players.add(player);
            if (source.sharesStatistics(player)) {
                sharing.add(player);
            }
        }

        Map<String, Leaderboard> boards = new LinkedHashMap<>();
        for (Category category : categories) {
            // With skills disabled the MCMMO board is left out of the map entirely.
            if (category == Category.MCMMO && !source.skillsEnabled()) {
                continue;
            }
            List<InventoryData> pool = category.needsStatistics ? sharing : players;
            boards.put(category.id(), new Leaderboard(category.id(), category.unit(),
                    null, rankPlayers(pool, category.value)));
        }

        // Custom metrics rank only the players who share statistics.
        for (Metric metric : source.customMetrics()) {
            // Built-ins are inserted first, so they win id clashes. Among metrics, the first one
            // with a given id wins.
            if (boards.containsKey(metric.id())) {
                continue; // a built-in category already owns the id
            }
            boards.put(metric.id(), new Leaderboard(metric.id(), metric.unit(), metric.label(),
                    rankPlayers(sharing,
                            p -> customStatistic(p, metric.id()))));
        }

        // The map is unmodifiable, so the same cached instance can be handed to every caller.
        return Collections.unmodifiableMap(boards);
    }

    /**
     * The value from the player's custom statistics map, clamped to
     * non-negative. Absent key = 0 (excluded from the ranking).
     */
    private static long customStatistic(InventoryData player, String key) {
        Map<String, Long> custom = player.getCustomStatistics();
        Long value = custom != null ? custom.get(key) : null;
        return value == null ? 0 : Math.max(0, value);
    }

    private List<LeaderboardEntryData> rankPlayers(List<InventoryData> players, ToLongFunction<InventoryData> value) {
        List<ScoredPlayer> scored = new ArrayList<>(players.size());
        for (InventoryData player : players) {
            long score = value.applyAsLong(player);
            // Only positive scores are ranked; a score of 0 means the player has no value.
            if (score > 0) {
                scored.add(new ScoredPlayer(player, score));
            }
        }
        // The highest value comes first. Ties are ordered by name, ignoring case, so the order
        // stays the same between rebuilds.
        scored.sort(Comparator.comparingLong(ScoredPlayer::value).reversed()
                .thenComparing(entry -> entry.data().getPlayerName(), String.CASE_INSENSITIVE_ORDER));

        List<LeaderboardEntryData> entries = new ArrayList<>(Math.min(size, scored.size()));
        int rank = 0;
        // Every ranked score is positive, so this start value never equals one and the first entry
        // always gets rank 1.
        long previous = Long.MIN_VALUE;
        // The loop stops after size entries, even in the middle of a tie.
        for (int i = 0; i < scored.size() && entries.size() < size; i++) {
            ScoredPlayer entry = scored.get(i);
            // Competition ranking: equal values share a place, then the next
            // distinct value jumps ahead by the size of the tie.
            if (entry.value() != previous) {
                // For example, values 90, 70, 70, 50 get ranks 1, 2, 2, 4.
                rank = i + 1;
                previous = entry.value();
            }
            InventoryData data = entry.data();
            // A skin texture is only carried for Bedrock players; others get null.
            entries.add(new LeaderboardEntryData(rank, data.getPlayerName(), data.getPlayerUuid(),
                    entry.value(), data.isOnline(), data.isBedrock(),
                    data.isBedrock() ? data.getSkinTexture() : null));
        }
        return List.copyOf(entries);
    }

    static long statistic(InventoryData player, String key) {
        Map<String, Integer> statistics = player.getStatistics();
        if (statistics == null) {
            return 0;
        }
        Integer value = statistics.get(key);
        return value == null ? 0 : Math.max(0, value.longValue());
    }

    /**
     * Compact human-readable form of a board value for its unit.
     */
    public static String formatValue(String unit, long value) {
        // unit must not be null: a switch on a null String throws NullPointerException.
        return switch (unit) {
            case "ticks" -> {
                // At 20 ticks per second, 90000 ticks is 75 minutes and formats as "1h 15m".
                // Anything under an hour shows minutes only.
                long minutes = value / 20 / 60;
                long hours = minutes / 60;
                yield hours > 0 ? hours + "h " + (minutes % 60) + "m" : minutes + "m";
            }
            case "cm" -> {
                double kilometers = value / 100000.0;
                // 250000 cm formats as "2.5 km"; 45000 cm is below one kilometre and formats as
                // "450 m".
                yield kilometers >= 1 ? String.format(Locale.ROOT, "%.1f km", kilometers) : (value / 100) + " m";
            }
            // Other units use grouping separators with Locale.ROOT, so 1234567 formats as
            // "1,234,567".
            default -> String.format(Locale.ROOT, "%,d", value);
        };
    }

    /** Parse configured category names, dropping unknown and duplicate ids. */
    public static List<Category> parseCategories(List<String> ids) {
        List<Category> result = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                Category category = Category.byId(id);
                if (category != null && !result.contains(category)) {
                    result.add(category);
                }
            }
        }
        // A null, empty or all-unknown list falls back to every category in declaration order.
        return result.isEmpty() ? List.of(Category.values()) : result;
    }
}
