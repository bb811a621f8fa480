// Stand-in server part: the plug-in "Oraxen" (--standins=Oraxen). Its items live in memory and are
// reached through io.th0rgal.oraxen.api.OraxenItems. Console line (command oraxenitem):
//   oraxenitem <id> <material> [display name]   defines an item
package com.taltevex.stubs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import io.th0rgal.oraxen.items.ItemBuilder;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInOraxen extends JavaPlugin {

    private final Map<String, ItemBuilder> items = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public void onEnable() {
        getCommand("oraxenitem").setExecutor((sender, command, label, args) ->
                StandInCustomItems.define("Oraxen", items, ItemBuilder::new, sender, args));
    }

    /** The items by id, in the order defined (synchronize on it to iterate). */
    public Map<String, ItemBuilder> items() {
        return items;
    }
}
