// Stand-in of the Oraxen API for the stand-in server: the items of the Oraxen stand-in
// (com.taltevex.stubs.StandInOraxen).
package io.th0rgal.oraxen.api;

import com.taltevex.stubs.StandInCustomItems;
import com.taltevex.stubs.StandInOraxen;

import java.util.Map;

import io.th0rgal.oraxen.items.ItemBuilder;
import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

public class OraxenItems {

    private static Map<String, ItemBuilder> items() {
        return ((StandInOraxen) Bukkit.getPluginManager().getPlugin("Oraxen")).items();
    }

    /** The builder of the item of that id; null when there is none. */
    public static ItemBuilder getItemById(String id) {
        return items().get(id);
    }

    /** The id of the item this stack is one of; null for any other stack. */
    public static String getIdByItem(ItemStack item) {
        return StandInCustomItems.idOf(items(), ItemBuilder::build, item);
    }

    /** Every item by id. */
    public static Map<String, ItemBuilder> getMap() {
        return StandInCustomItems.copy(items());
    }
}
