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
            if (args.length >= 2 && !args[0].matches("[a-z0-9_]+:[a-z0-9_]+")) {
                sender.sendMessage("The id must be namespace:id in lower case, e.g. gems:ruby");
                return true;
            }
            return StandInCustomItems.define("ItemsAdder", items, stack -> stack, sender, args);
        });
    }

    /** The items by namespaced id, in the order defined (synchronize on it to iterate). */
    public Map<String, ItemStack> items() {
        return items;
    }
}
