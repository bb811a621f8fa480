// Stand-in server part: the plug-in "Nexo" (--standins=Nexo). Its items live in memory and are
// reached through com.nexomc.nexo.api.NexoItems. Console line (command nexoitem):
//   nexoitem <id> <material> [display name]   defines an item
package com.taltevex.stubs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.nexomc.nexo.items.ItemBuilder;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInNexo extends JavaPlugin {

    private final Map<String, ItemBuilder> items = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public void onEnable() {
        getCommand("nexoitem").setExecutor((sender, command, label, args) ->
                StandInCustomItems.define("Nexo", items, ItemBuilder::new, sender, args));
    }

    /** The items by id, in the order defined (synchronize on it to iterate). */
    public Map<String, ItemBuilder> items() {
        return items;
    }
}
