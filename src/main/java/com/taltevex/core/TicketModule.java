/*
 * Module named "tickets", active per the tickets setting, that installs a new TicketManager on
 * enable and clears the plugin's reference on disable.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

public class TicketModule implements Module {
    private final TalteVexPlugin plugin;

    public TicketModule(TalteVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "tickets";
    }

    @Override
    public boolean isEnabled() {
        return plugin.getSettings().isTicketsEnabled();
    }

    @Override
    public void enable() {
        plugin.setTicketManager(new TicketManager(plugin));
    }

    @Override
    public void disable() {
        plugin.setTicketManager(null);
    }
}
