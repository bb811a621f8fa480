// Stand-in of the Nexo API for the stand-in server.
package com.nexomc.nexo.items;

import org.bukkit.inventory.ItemStack;

/** Makes the stacks of one item. */
public class ItemBuilder {

    private final ItemStack item;

    public ItemBuilder(ItemStack item) {
        this.item = item;
    }

    /** A new stack of one of the item. */
    public ItemStack build() {
        return item.clone();
    }
}
