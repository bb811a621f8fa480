/*
 * A Bukkit event recording a rank purchase with the player, rank id, price and payment type, whose
 * async flag follows the thread that constructs it.
 */
package com.taltevex.events;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class RankPurchaseEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String playerUuid;
    private final String playerName;
    private final String rankId;
    /**
     * Price as a double; no currency is stored alongside it.
     */
    private final double price;
    private final String paymentType;

    public RankPurchaseEvent(String playerUuid, String playerName, String rankId, double price, String paymentType) {
        // Fired from an async task for payments and on the main thread for in-game purchases.
        super(!Bukkit.isPrimaryThread());
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.rankId = rankId;
        this.price = price;
        this.paymentType = paymentType;
    }

    public String getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getRankId() { return rankId; }
    public double getPrice() { return price; }
    public String getPaymentType() { return paymentType; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
