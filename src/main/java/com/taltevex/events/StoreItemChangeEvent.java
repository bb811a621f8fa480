/*
 * An asynchronous Bukkit event announcing that a store item was added, updated or removed, holding
 * both the previous and the new StoreManager item.
 */
package com.taltevex.events;

import com.taltevex.store.StoreManager;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class StoreItemChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    public enum ChangeType { ADDED, UPDATED, REMOVED }

    private final ChangeType changeType;
    /**
     * Both references are stored unchecked, so nothing guarantees either is non-null; listeners
     * should branch on the change type first.
     */
    private final StoreManager.StoreItem oldItem;
    private final StoreManager.StoreItem newItem;

    public StoreItemChangeEvent(ChangeType changeType, StoreManager.StoreItem oldItem, StoreManager.StoreItem newItem) {
        // Always fired from an async task.
        super(true);
        this.changeType = changeType;
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    public ChangeType getChangeType() { return changeType; }
    public StoreManager.StoreItem getOldItem() { return oldItem; }
    public StoreManager.StoreItem getNewItem() { return newItem; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
