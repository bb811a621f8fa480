// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public abstract class PluginEvent extends ServerEvent {

    private final Plugin plugin;

    public PluginEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
