/*
 * Registers the admin web page and the admin JSON API on a Javalin app. Each API path goes under a
 * configurable prefix and is bound to a handler method of the AdminApi instance. Nothing is
 * registered at all when AdminApi reports itself disabled, so those paths are then left unhandled.
 * The HTML page is the one handler written here; every API route hands the whole request to
 * AdminApi.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import io.javalin.Javalin;
import com.taltevex.web.routes.RouteRegistrar;

public class AdminRoutes implements RouteRegistrar {

    private static final String ADMIN_ITEMS_PATH = "/admin/items";
    private final TalteVexPlugin plugin;
    private final AdminApi adminAuth;

    private final String basePath;
    private final boolean serveAdminPage;

    /**
     * Uses the "/api" prefix and also serves the page, so login lands at "/api/admin/login".
     */
    public AdminRoutes(TalteVexPlugin plugin, AdminApi adminAuth) {
        this(plugin, adminAuth, "/api", true);
    }

    /**
     * basePath is joined to each path by plain concatenation, so a prefix of "/v2" gives
     * "/v2/admin/items" and an empty prefix mounts the API at the root.
     */
    public AdminRoutes(TalteVexPlugin plugin, AdminApi adminAuth, String basePath, boolean serveAdminPage) {
        this.plugin = plugin;
        this.adminAuth = adminAuth;
        this.basePath = basePath;
        this.serveAdminPage = serveAdminPage;
    }

    @Override
    public void register(Javalin app) {
        if (!adminAuth.isEnabled()) {
            return;
        }

        // The page lives at the fixed path "/admin", outside basePath, and isAccessAllowed is
        // checked before any bytes are read.
        if (serveAdminPage) {
            app.get("/admin", ctx -> {
                if (!adminAuth.isAccessAllowed(ctx)) {
                    ctx.status(403).result("Access denied");
                    return;
                }
                ctx.contentType("text/html");
                // The bundled resource is read again on every request and the stream is closed by
                // try-with-resources; a null stream means the file is not on the classpath.
                try (var stream = getClass().getResourceAsStream("/web/admin.html")) {
                    if (stream != null) {
                        ctx.result(stream.readAllBytes());
                    } else {
                        ctx.status(404).result("Admin page not found");
                    }
                }
            });
        }

        app.post(basePath + "/admin/login", adminAuth::login);
        app.post(basePath + "/admin/login/2fa", adminAuth::completeTwoFactor);
        app.post(basePath + "/admin/link", adminAuth::createClaimCode);
        app.get(basePath + "/admin/session", adminAuth::getAuthStatus);
        app.post(basePath + "/admin/link-status", adminAuth::claimCode);
        app.post(basePath + "/admin/logout", adminAuth::logout);

        app.get(basePath + "/admin/config", adminAuth::getSettings);

        app.get(basePath + "/admin/items", adminAuth::listItems);
        app.post(basePath + "/admin/items", adminAuth::addItem);
        app.put(basePath + "/admin/items/{material}", adminAuth::updateItem);
        app.delete(basePath + "/admin/items/{material}", adminAuth::removeItem);

        app.get(basePath + "/admin/provider/items", adminAuth::getProviderItems);

        app.get(basePath + "/admin/categories", adminAuth::listCategories);
        app.post(basePath + "/admin/categories", adminAuth::addCategory);
        app.put(basePath + "/admin/categories/{id}", adminAuth::updateCategory);
        app.delete(basePath + "/admin/categories/{id}", adminAuth::removeCategory);

        app.get(basePath + "/admin/transactions", adminAuth::listTransactions);
        app.get(basePath + "/admin/stats", adminAuth::getStats);

        app.post(basePath + "/admin/2fa/setup", adminAuth::setupTwoFactor);
        app.post(basePath + "/admin/2fa/verify", adminAuth::enableTwoFactor);
        app.post(basePath + "/admin/2fa/disable", adminAuth::disableTwoFactor);

        app.get(basePath + "/admin/captcha-config", adminAuth::getCaptchaConfig);

        app.get(basePath + "/admin/price-history", adminAuth::listPriceHistoryItems);
        app.get(basePath + "/admin/price-history/{material}", adminAuth::getItemHistory);
    }
}
