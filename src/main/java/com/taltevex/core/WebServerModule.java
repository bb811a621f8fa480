/*
 * Module named "web-server" that creates the web server, registers it on the plugin, and starts it
 * through the scheduler; disabling delegates to the plugin's stop.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

public class WebServerModule implements Module {
    private final TalteVexPlugin plugin;

    public WebServerModule(TalteVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "web-server";
    }

    @Override
    public boolean isEnabled() {
        // Reports enabled unconditionally, ignoring settings.
        return true;
    }

    @Override
    public void enable() {
        WebServer server = new WebServer(plugin);
        // Registered before create runs, so the plugin already holds the server while startup is
        // still pending.
        plugin.setWebServer(server);
        // The server is started through the plugin's scheduler.
        plugin.getScheduler().runGlobal(server::create);
    }

    @Override
    public void disable() {
        plugin.stopWebServer();
    }
}
