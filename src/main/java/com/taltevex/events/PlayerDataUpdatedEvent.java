/*
 * A synchronous Bukkit event that hands listeners a player's UUID and name as strings together
 * with an InventoryData object.
 */
package com.taltevex.events;

import com.taltevex.data.InventoryData;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerDataUpdatedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String playerUuid;
    private final String playerName;
    private final InventoryData data;

    public PlayerDataUpdatedEvent(String playerUuid, String playerName, InventoryData data) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        // The reference is stored as given, so listeners see the same InventoryData instance the
        // caller passed and any change to it is shared.
        this.data = data;
    }

    public String getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public InventoryData getData() { return data; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
