// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds to similar stacks first, then to empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    ItemStack[] getContents();

    ItemStack[] getStorageContents();
}
