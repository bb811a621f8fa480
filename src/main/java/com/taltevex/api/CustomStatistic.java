package com.taltevex.api;

import java.util.function.ToLongFunction;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * A statistic supplied by another plugin through {@link TalteVexApi#registerStatistic}. Its value
 * is read from each online player when a snapshot is taken and stored with the player's data.
 */
public final class CustomStatistic {

    /**
     * How values are shown; the id is the unit the leaderboards format by.
     */
    public enum Unit {
        COUNT("count"),
        TICKS("ticks"),
        CENTIMETERS("cm");

        private final String id;

        Unit(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    private final Plugin owner;
    private final String id;
    private final String displayName;
    private final Unit unit;
    private final boolean leaderboard;
    private final ToLongFunction<Player> value;

    /**
     * @param leaderboard whether the statistic also gets its own leaderboard
     * @param value       reads the statistic's current value for a player
     */
    public CustomStatistic(Plugin owner, String id, String displayName, Unit unit, boolean leaderboard,
                           ToLongFunction<Player> value) {
        this.owner = owner;
        this.id = id;
        this.displayName = displayName;
        this.unit = unit;
        this.leaderboard = leaderboard;
        this.value = value;
    }

    public Plugin getOwner() { return owner; }
    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public Unit getUnit() { return unit; }
    public boolean isLeaderboard() { return leaderboard; }
    public ToLongFunction<Player> getValue() { return value; }
}
