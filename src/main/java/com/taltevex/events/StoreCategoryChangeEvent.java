/*
 * An asynchronous Bukkit event telling listeners that a store category was added, updated or
 * removed, carrying the category as it was and as it now is.
 */
package com.taltevex.events;

import com.taltevex.store.StoreManager;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class StoreCategoryChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * This ChangeType is separate from the one nested in StoreItemChangeEvent, so the two cannot
     * be used in place of each other even though their values match.
     */
    public enum ChangeType { ADDED, UPDATED, REMOVED }

    private final ChangeType changeType;
    /**
     * The constructor does no checks, so nothing stops either category from being null; listeners
     * should test the change type before reading old or new.
     */
    private final StoreManager.StoreCategory oldCategory;
    private final StoreManager.StoreCategory newCategory;

    public StoreCategoryChangeEvent(ChangeType changeType, StoreManager.StoreCategory oldCategory,
                                    StoreManager.StoreCategory newCategory) {
        // Always fired from an async task.
        super(true);
        this.changeType = changeType;
        this.oldCategory = oldCategory;
        this.newCategory = newCategory;
    }

    public ChangeType getChangeType() { return changeType; }
    public StoreManager.StoreCategory getOldCategory() { return oldCategory; }
    public StoreManager.StoreCategory getNewCategory() { return newCategory; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
