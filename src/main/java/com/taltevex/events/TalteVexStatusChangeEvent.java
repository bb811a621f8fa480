/*
 * A synchronous Bukkit event reporting that a player's enabled feature set changed, with the
 * feature sets from before and after and a change type of enabled, updated or disabled. The
 * constructor stores these as given and does not check that the change type agrees with which sets
 * are present.
 */
package com.taltevex.events;

import com.taltevex.data.InventoryData;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class TalteVexStatusChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    public enum ChangeType { ENABLED, UPDATED, DISABLED }

    private final String playerUuid;
    private final String playerName;
    /**
     * Snapshot from before the change; nothing here prevents it, or the new set, from being null.
     */
    private final InventoryData.EnabledFeatures oldFeatures;
    private final InventoryData.EnabledFeatures newFeatures;
    private final ChangeType changeType;

    /**
     * The change type comes last here, whereas the store change events take it first, so callers
     * must keep to this order.
     */
    public TalteVexStatusChangeEvent(String playerUuid, String playerName,
                                         InventoryData.EnabledFeatures oldFeatures,
                                         InventoryData.EnabledFeatures newFeatures, ChangeType changeType) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.oldFeatures = oldFeatures;
        this.newFeatures = newFeatures;
        this.changeType = changeType;
    }

    public String getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public InventoryData.EnabledFeatures getOldFeatures() { return oldFeatures; }
    public InventoryData.EnabledFeatures getNewFeatures() { return newFeatures; }
    public ChangeType getChangeType() { return changeType; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
