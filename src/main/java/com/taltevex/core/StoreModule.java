/*
 * Module named "store" that is active when either the store or tickets are enabled. Enabling
 * installs a fresh StoreManager and LinkCodeManager on the plugin. Disabling stops link codes and
 * flushes pending store writes before clearing both references.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.store.StoreManager;

public class StoreModule implements Module {
    private final TalteVexPlugin plugin;

    public StoreModule(TalteVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "store";
    }

    @Override
    public boolean isEnabled() {
        // Also on when only tickets are enabled.
        return plugin.getSettings().isStoreEnabled() || plugin.getSettings().isTicketsEnabled();
    }

    @Override
    public void enable() {
        plugin.setStoreManager(new StoreManager(plugin));
        plugin.setLinkCodeManager(new LinkCodeManager(plugin));
    }

    @Override
    public void disable() {
        LinkCodeManager linkCodes = plugin.getLinkCodeManager();
        if (linkCodes != null) {
            // Stopped while the reference is still available, before it is cleared below.
            linkCodes.stop();
        }
        plugin.setLinkCodeManager(null);

        if (plugin.getStoreManager() != null) {
            // Pending writes are flushed before the manager reference is dropped.
            plugin.getStoreManager().flushPendingWrites();
        }
        plugin.setStoreManager(null);
    }
}
