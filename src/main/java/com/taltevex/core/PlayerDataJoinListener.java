package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.data.DataManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Joins drive the data manager the way loadOnlinePlayers does at enable: the player is marked
 * online, the visibility mode is applied, and a visible player gets a snapshot.
 */
public class PlayerDataJoinListener implements Listener {

    private final TalteVexPlugin plugin;

    public PlayerDataJoinListener(TalteVexPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        DataManager dataManager = plugin.getDataManager();
        dataManager.markOnline(player);
        dataManager.applyStatusMode(player);
        if (dataManager.isEnabledForPlayer(player)) {
            plugin.getScheduler().runOnEntity(player, () -> dataManager.queuePlayerSnapshot(player, true, false));
        }
    }
}
