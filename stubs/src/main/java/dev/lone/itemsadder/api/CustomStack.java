// Stand-in of the ItemsAdder API for the stand-in server: the items of the ItemsAdder stand-in
// (com.taltevex.stubs.StandInItemsAdder), found by namespaced id or by stack.
package dev.lone.itemsadder.api;

import com.taltevex.stubs.StandInCustomItems;
import com.taltevex.stubs.StandInItemsAdder;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/** One custom item. */
public class CustomStack {

    private final String namespacedId;
    private final ItemStack itemStack;

    private CustomStack(String namespacedId, ItemStack itemStack) {
        this.namespacedId = namespacedId;
        this.itemStack = itemStack;
    }

    private static Map<String, ItemStack> items() {
        return ((StandInItemsAdder) Bukkit.getPluginManager().getPlugin("ItemsAdder")).items();
    }

    /** The item of that id ("namespace:id", or the bare id of an item); null when there is none. */
    public static CustomStack getInstance(String namespacedIdOrId) {
        Map<String, ItemStack> items = items();
        synchronized (items) {
            for (Map.Entry<String, ItemStack> item : items.entrySet()) {
                String id = item.getKey();
                if (id.equals(namespacedIdOrId) || id.substring(id.indexOf(':') + 1).equals(namespacedIdOrId)) {
                    return new CustomStack(id, item.getValue());
                }
            }
        }
        return null;
    }

    /** The item this stack is one of; null for any other stack. */
    public static CustomStack byItemStack(ItemStack itemStack) {
        Map<String, ItemStack> items = items();
        String id = StandInCustomItems.idOf(items, stack -> stack, itemStack);
        return id == null ? null : new CustomStack(id, items.get(id));
    }

    public static Set<String> getNamespacedIdsInRegistry() {
        Map<String, ItemStack> items = items();
        synchronized (items) {
            return new LinkedHashSet<>(items.keySet());
        }
    }

    public String getNamespacedID() {
        return namespacedId;
    }

    /** One of this item (a new stack on each call). */
    public ItemStack getItemStack() {
        return itemStack.clone();
    }
}
