// Stand-in of the Nexo API for the stand-in server: the items of the Nexo stand-in
// (com.taltevex.stubs.StandInNexo).
package com.nexomc.nexo.api;

import com.nexomc.nexo.items.ItemBuilder;
import com.taltevex.stubs.StandInCustomItems;
import com.taltevex.stubs.StandInNexo;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

public class NexoItems {

    private static Map<String, ItemBuilder> items() {
        return ((StandInNexo) Bukkit.getPluginManager().getPlugin("Nexo")).items();
    }

    /** The builder of the item of that id; null when there is none. */
    public static ItemBuilder itemFromId(String id) {
        return items().get(id);
    }

    /** The id of the item this stack is one of; null for any other stack. */
    public static String idFromItem(ItemStack item) {
        return StandInCustomItems.idOf(items(), ItemBuilder::build, item);
    }

    /** Every item by id. */
    public static Map<String, ItemBuilder> entries() {
        return StandInCustomItems.copy(items());
    }
}
