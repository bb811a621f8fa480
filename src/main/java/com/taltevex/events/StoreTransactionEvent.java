/*
 * A synchronous Bukkit event describing a buy or sell in the store: the Player, the material as a
 * string, the quantity and the price of one item.
 */
package com.taltevex.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class StoreTransactionEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    public enum TransactionType { BUY, SELL }

    private final Player player;
    private final String material;
    private final int amount;
    private final TransactionType type;
    /**
     * Price of a single item; the total is not stored, so a listener derives it as amount times
     * pricePerItem, for example 16 items at 2.5 gives 40.0.
     */
    private final double pricePerItem;

    /**
     * Uses the default Event constructor, so the event is synchronous and is meant to be called on
     * the primary thread.
     */
    public StoreTransactionEvent(Player player, String material, int amount, TransactionType type, double pricePerItem) {
        this.player = player;
        this.material = material;
        this.amount = amount;
        this.type = type;
        this.pricePerItem = pricePerItem;
    }

    public Player getPlayer() { return player; }
    public String getMaterial() { return material; }
    public int getAmount() { return amount; }
    public TransactionType getType() { return type; }
    public double getPricePerItem() { return pricePerItem; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
