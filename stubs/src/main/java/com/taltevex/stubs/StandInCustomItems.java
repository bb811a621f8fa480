// Stand-in server part: what the stand-ins of the item plug-ins (ItemsAdder, MMOItems, Oraxen, Nexo)
// share. A custom item is a stack of a vanilla material told apart by its custom model data, which
// each new item takes from one counter (as those plug-ins give each item a model of its own), and
// an optional display name. ItemsAdder, Oraxen and Nexo also share their console line that defines
// an item and how their API finds an item by stack.
package com.taltevex.stubs;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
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

    /**
     * Runs the console line {@code <id> <material> [display name]} that defines an item of that plug-in in
     * items (by id, synchronized), kept as wrap makes it of its stack; false when words are missing.
     */
    public static <T> boolean define(String plugin, Map<String, T> items, Function<ItemStack, T> wrap,
                                     CommandSender sender, String[] args) {
        if (args.length < 2) {
            return false;
        }
        if (items.containsKey(args[0])) {
            sender.sendMessage("Item " + args[0] + " already exists");
            return true;
        }
        ItemStack stack = newItem(args[1], rest(args, 2));
        if (stack == null) {
            sender.sendMessage("Unknown item '" + args[1] + "'");
            return true;
        }
        items.put(args[0], wrap.apply(stack));
        sender.sendMessage(describe(plugin, args[0], stack));
        return true;
    }

    /**
     * The id of the item in items (by id, synchronized) that this stack is one of, build making an
     * item's stack; null for any other stack.
     */
    public static <T> String idOf(Map<String, T> items, Function<T, ItemStack> build, ItemStack stack) {
        synchronized (items) {
            for (Map.Entry<String, T> entry : items.entrySet()) {
                if (build.apply(entry.getValue()).isSimilar(stack)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /** A copy of items (by id, synchronized), in their order. */
    public static <T> Map<String, T> copy(Map<String, T> items) {
        synchronized (items) {
            return new LinkedHashMap<>(items);
        }
    }
}
