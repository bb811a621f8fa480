// Stand-in server part: the plug-in "Nexo" (--standins=Nexo). Its items live in memory and are
// reached through com.nexomc.nexo.api.NexoItems. Console line (command nexoitem):
//   nexoitem <id> <material> [display name]   defines an item
package com.taltevex.stubs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.nexomc.nexo.items.ItemBuilder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInNexo extends JavaPlugin {

    private final Map<String, ItemBuilder> items = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public void onEnable() {
        getCommand("nexoitem").setExecutor((sender, command, label, args) -> {
            if (args.length < 2) {
                return false;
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
            items.put(args[0], new ItemBuilder(stack));
            sender.sendMessage(StandInCustomItems.describe("Nexo", args[0], stack));
            return true;
        });
    }

    /** The items by id, in the order defined (synchronize on it to iterate). */
    public Map<String, ItemBuilder> items() {
        return items;
    }
}
