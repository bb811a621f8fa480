// Stand-in server part: what the stand-ins of the item plug-ins (ItemsAdder, MMOItems, Oraxen, Nexo)
// share. A custom item is a stack of a vanilla material told apart by its custom model data, which
// each new item takes from one counter (as those plug-ins give each item a model of its own), and
// an optional display name.
package com.taltevex.stubs;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class StandInCustomItems {

    private static final AtomicInteger NEXT_MODEL = new AtomicInteger(10000);

    private StandInCustomItems() {
    }

    /** One of a new custom item of that material (name as typed, e.g. ruby or EMERALD); null when it is no item. */
    public static ItemStack newItem(String materialName, String displayName) {
        Material material = Material.matchMaterial(materialName);
        if (material == null || material.isAir() || !material.isItem()) {
            return null;
        }
        ItemStack stack = new ItemStack(material, 1);
        StandInItemMeta meta = (StandInItemMeta) stack.getItemMeta();
        meta.setCustomModelData(NEXT_MODEL.getAndIncrement());
        if (displayName != null) {
            meta.setDisplayName(displayName);
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /** The console words from index from on, joined by spaces; null when there are none. */
    public static String rest(String[] args, int from) {
        return args.length > from ? String.join(" ", Arrays.copyOfRange(args, from, args.length)) : null;
    }

    /** What a console line prints for a new item. */
    public static String describe(String plugin, String id, ItemStack stack) {
        return "Defined " + plugin + " item " + id + " (" + stack.getType() + ", model "
                + stack.getItemMeta().getCustomModelData() + ")";
    }
}
