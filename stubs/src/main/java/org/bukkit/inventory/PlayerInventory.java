// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    ItemStack[] getArmorContents();

    ItemStack getItemInOffHand();
}
