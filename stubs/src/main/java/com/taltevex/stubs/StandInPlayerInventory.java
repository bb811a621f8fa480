// Stand-in server part: a player's inventory, 41 slots as Bukkit numbers them:
// 0-8 hot bar, 9-35 main, 36-39 armour (boots, leggings, chestplate, helmet), 40 off-hand.
package com.taltevex.stubs;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    private static final int STORAGE = 36;
    private static final int OFF_HAND = 40;

    public StandInPlayerInventory() {
        super(41);
    }

    @Override
    public synchronized ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(slots, STORAGE, OFF_HAND);
    }

    /** An empty hand is an AIR stack, not null. */
    @Override
    public synchronized ItemStack getItemInOffHand() {
        ItemStack item = slots[OFF_HAND];
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override
    protected int getStorageSize() {
        return STORAGE;
    }
}
