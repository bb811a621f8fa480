package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * A quitting player gets a final offline snapshot, and the Bedrock lookups cached for them are
 * dropped.
 */
public class PlayerQuitListener implements Listener {

    private final TalteVexPlugin plugin;

    public PlayerQuitListener(TalteVexPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.getDataManager().onPlayerQuit(player);
        if (plugin.getBedrockPlayerResolver() != null) {
            plugin.getBedrockPlayerResolver().clearCache(player.getUniqueId());
        }
    }
}
