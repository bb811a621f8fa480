/*
 * Contract for an item source: report availability, build or match stacks by id and type, and list
 * its items.
 */
package com.taltevex.providers;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public interface ItemProvider {
    String getName();

    boolean isAvailable();

    ItemStack createItem(String itemId, String type, int amount);

    boolean isItem(ItemStack item, String itemId, String type);

    List<ProviderItem> getAvailableItems();
}
