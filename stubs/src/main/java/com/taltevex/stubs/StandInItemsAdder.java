// Stand-in server part: the plug-in "ItemsAdder" (--standins=ItemsAdder). Its items live in memory
// and are reached through dev.lone.itemsadder.api.CustomStack. Console line (command iaitem):
//   iaitem <namespace:id> <material> [display name]   defines an item
package com.taltevex.stubs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInItemsAdder extends JavaPlugin {

    private final Map<String, ItemStack> items = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public void onEnable() {
        getCommand("iaitem").setExecutor((sender, command, label, args) -> {
            if (args.length < 2) {
                return false;
            }
            if (!args[0].matches("[a-z0-9_]+:[a-z0-9_]+")) {
                sender.sendMessage("The id must be namespace:id in lower case, e.g. gems:ruby");
                return true;
            }
            if (items.containsKey(args[0])) {
                sender.sendMessage("Item " + args[0] + " already exists");
                return true;
            }
            ItemStack stack = StandInCustomItems.newItem(args[1], StandInCustomItems.rest(args, 2));
            if (stack == null) {
                sender.sendMessage("Unknown item '" + args[1] + "'");
                return true;
            }
            items.put(args[0], stack);
            sender.sendMessage(StandInCustomItems.describe("ItemsAdder", args[0], stack));
            return true;
        });
    }

    /** The items by namespaced id, in the order defined (synchronize on it to iterate). */
    public Map<String, ItemStack> items() {
        return items;
    }
}
