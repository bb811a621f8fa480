// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;

public interface OfflinePlayer {

    boolean isOnline();

    String getName();

    UUID getUniqueId();

    PlayerProfile getPlayerProfile();

    Player getPlayer();

    int getStatistic(Statistic statistic);
}
