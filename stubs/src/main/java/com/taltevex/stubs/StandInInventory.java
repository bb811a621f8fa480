// Stand-in server part: a plain inventory of fixed size (the ender chest has 27 slots).
package com.taltevex.stubs;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Slots hold copies of what is set or added; getItem and getContents hand out the stored stacks
 * themselves, so a change to one shows in the inventory. Empty slots are null.
 */
public class StandInInventory implements Inventory {

    private static final int MAX_STACK = 64;

    protected final ItemStack[] slots;

    public StandInInventory(int size) {
        this.slots = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** Fills similar stacks of the storage slots first, then empty ones, a stack at most its material's size. */
    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        if (items == null) {
            throw new IllegalArgumentException("Items cannot be null");
        }
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        int storage = getStorageSize();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int remaining = item.getAmount();
            int maxStack = Math.min(item.getMaxStackSize(), MAX_STACK);
            for (int slot = 0; slot < storage && remaining > 0; slot++) {
                ItemStack present = slots[slot];
                if (present != null && present.getAmount() < maxStack && present.isSimilar(item)) {
                    int moved = Math.min(remaining, maxStack - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storage && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    int moved = Math.min(remaining, maxStack);
                    ItemStack placed = item.clone();
                    placed.setAmount(moved);
                    slots[slot] = placed;
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public synchronized ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(slots, 0, getStorageSize());
    }

    /** Slots that addItem fills: all of them here. */
    protected int getStorageSize() {
        return slots.length;
    }
}
