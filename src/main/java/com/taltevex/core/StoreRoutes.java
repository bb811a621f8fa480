/*
 * Registers the store account and trading routes, all sharing one StoreController created on each
 * call to register. The settings are read once when register runs, so changing them later does not
 * change which routes exist.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import io.javalin.Javalin;
import com.taltevex.web.routes.RouteRegistrar;

public class StoreRoutes implements RouteRegistrar {

    private final TalteVexPlugin plugin;
    private final String basePath;

    public StoreRoutes(TalteVexPlugin plugin) {
        this(plugin, "/api");
    }

    public StoreRoutes(TalteVexPlugin plugin, String basePath) {
        this.plugin = plugin;
        this.basePath = basePath;
    }

    @Override
    public void register(Javalin app) {
        boolean storeEnabled = plugin.getSettings().isStoreEnabled();

        // Account linking and session routes are registered when either the store or tickets is
        // enabled; the balance, catalog, buy and sell routes are registered only when the store
        // is.
        if (!storeEnabled && !plugin.getSettings().isTicketsEnabled()) return;

        StoreController storeController = new StoreController(plugin);

        app.post(basePath + "/store/link", storeController::createLinkCode);
        app.post(basePath + "/store/verify", storeController::verifyLinkCode);
        app.get(basePath + "/store/session", storeController::getAccountInfo);
        app.post(basePath + "/store/logout", storeController::logout);

        if (!storeEnabled) return;

        app.get(basePath + "/store/balance", storeController::getBalance);
        app.get(basePath + "/store/items", storeController::getCatalog);
        app.post(basePath + "/store/buy", storeController::buy);
        app.post(basePath + "/store/sell", storeController::sell);
    }
}
