// Stand-in of the PlayerPoints API for the stand-in server.
package org.black_ixx.playerpoints;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Whole points per player; amounts must be positive, a take never goes below zero. */
public class PlayerPointsAPI {

    private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

    /**
     * The plug-in argument is ignored in this stub, and points live only in the map above, not in
     * PlayerPoints' own storage.
     */
    public PlayerPointsAPI(PlayerPoints plugin) {
    }

    public boolean give(UUID playerId, int amount) {
        if (amount <= 0) {
            return false;
        }
        points.merge(playerId, amount, Integer::sum);
        return true;
    }

    public boolean take(UUID playerId, int amount) {
        if (amount <= 0) {
            return false;
        }
        boolean[] taken = new boolean[1];
        points.compute(playerId, (id, current) -> {
            int balance = current == null ? 0 : current;
            if (balance < amount) {
                return current;
            }
            taken[0] = true;
            return balance - amount;
        });
        return taken[0];
    }

    public boolean set(UUID playerId, int amount) {
        if (amount < 0) {
            return false;
        }
        points.put(playerId, amount);
        return true;
    }

    public int look(UUID playerId) {
        return points.getOrDefault(playerId, 0);
    }
}
