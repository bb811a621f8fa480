package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final RankManager store;
    private final TalteVexPlugin plugin;

    public PlayerJoinListener(RankManager store, TalteVexPlugin plugin) {
        this.store = store;
        this.plugin = plugin;
    }

    /**
     * Runs at MONITOR priority and waits 40 ticks, which is 2 seconds at 20 ticks per second,
     * before granting pending ranks.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.getScheduler().runTaskLater(() -> {
            // The player may have disconnected during the delay.
            if (event.getPlayer().isOnline()) {
                store.grantPendingRanks(event.getPlayer());
            }
        }, 40L);
    }
}
