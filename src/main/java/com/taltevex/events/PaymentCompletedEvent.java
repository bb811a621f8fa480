/*
 * An asynchronous Bukkit event describing a finished payment: who paid, the item and quantity
 * bought, the price and currency, and which payment and item providers handled it. Every value is
 * fixed at construction and exposed only through getters. The constructor validates nothing, so
 * null strings reach listeners as passed.
 */
package com.taltevex.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PaymentCompletedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String paymentId;
    private final UUID playerUuid;
    private final String playerName;
    private final String itemMaterial;
    /**
     * Quantity as an int; the constructor accepts any value, zero or negative included.
     */
    private final int amount;
    /**
     * Held as a double and stored without rounding, so a decimal price may not be exact.
     */
    private final double price;
    private final String currency;
    private final String provider;
    private final String itemProvider;
    private final String mmoType;
    private final String mmoId;

    public PaymentCompletedEvent(String paymentId, UUID playerUuid, String playerName,
                                 String itemMaterial, int amount, double price, String currency,
                                 String provider, String itemProvider, String mmoType, String mmoId) {
        // Always fired from an async task.
        super(true);
        this.paymentId = paymentId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.itemMaterial = itemMaterial;
        this.amount = amount;
        this.price = price;
        this.currency = currency;
        this.provider = provider;
        this.itemProvider = itemProvider;
        this.mmoType = mmoType;
        this.mmoId = mmoId;
    }

    public String getPaymentId() { return paymentId; }
    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getItemMaterial() { return itemMaterial; }
    public int getAmount() { return amount; }
    public double getPrice() { return price; }
    public String getCurrency() { return currency; }
    public String getProvider() { return provider; }
    public String getItemProvider() { return itemProvider; }
    public String getMmoType() { return mmoType; }
    public String getMmoId() { return mmoId; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
