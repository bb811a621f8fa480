// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item lying in the world. */
public interface Item extends Entity {

    ItemStack getItemStack();
}
