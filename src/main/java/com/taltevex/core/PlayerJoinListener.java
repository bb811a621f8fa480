/*
 * Reacts to player joins in one of two modes, fixed by the constructor used. With a PaymentManager
 * it hands the player to scheduleDelivery; otherwise it grants pending ranks after a delay on the
 * player's scheduler.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final RankManager ranks;
    private final PaymentManager payments;
    private final TalteVexPlugin plugin;

    public PlayerJoinListener(RankManager ranks, TalteVexPlugin plugin) {
        this.ranks = ranks;
        this.payments = null;
        this.plugin = plugin;
    }

    /**
     * The payments join hook: queued deliveries of a joining player are scheduled.
     */
    public PlayerJoinListener(PaymentManager payments, TalteVexPlugin plugin) {
        this.ranks = null;
        this.payments = payments;
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after handlers of every other priority.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (payments != null) {
            payments.scheduleDelivery(event.getPlayer());
            return;
        }
        plugin.getScheduler().runOnEntityDelayed(event.getPlayer(), () -> {
            // The player may have left during the delay, so ranks are granted only while they are
            // still online.
            if (event.getPlayer().isOnline()) {
                ranks.grantPendingRanks(event.getPlayer());
            }
        }, 40L);
    }
}
