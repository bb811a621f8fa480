// Stand-in server part: a player looked up by UUID while not on line (or never seen: no name).
package com.taltevex.stubs;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;

public class StandInOfflinePlayer implements OfflinePlayer {

    private final StandInServer server;
    private final UUID uniqueId;

    public StandInOfflinePlayer(StandInServer server, UUID uniqueId) {
        this.server = server;
        this.uniqueId = uniqueId;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    /** The name last played with, or null for a player this server never saw. */
    @Override
    public String getName() {
        StandInPlayer known = server.getKnownPlayer(uniqueId);
        return known == null ? null : known.getName();
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return () -> () -> null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uniqueId);
    }

    /** Kept from the player's sessions; 0 for a player never seen. */
    @Override
    public int getStatistic(Statistic statistic) {
        StandInPlayer known = server.getKnownPlayer(uniqueId);
        if (known == null) {
            if (statistic == null) {
                throw new IllegalArgumentException("Statistic cannot be null");
            }
            return 0;
        }
        return known.getStatistic(statistic);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OfflinePlayer other && uniqueId.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "StandInOfflinePlayer{uuid=" + uniqueId + "}";
    }
}
