/*
 * Binds the rank endpoints to RankEndpoints methods under the given prefix: the listing and
 * purchase routes, and the admin routes under /admin/ranks and /admin/permissions.
 */
package com.taltevex.core;

import io.javalin.Javalin;
import com.taltevex.web.routes.RouteRegistrar;

public class RankRoutes implements RouteRegistrar {

    private final RankEndpoints rankHandler;
    private final String basePath;

    public RankRoutes(RankEndpoints rankHandler, String basePath) {
        this.rankHandler = rankHandler;
        this.basePath = basePath;
    }

    @Override
    public void register(Javalin app) {
        app.get(basePath + "/ranks", rankHandler::listRanks);
        app.post(basePath + "/ranks/buy", rankHandler::purchaseRank);
        app.get(basePath + "/admin/ranks", rankHandler::listRanksAdmin);
        app.post(basePath + "/admin/ranks", rankHandler::createRank);
        app.put(basePath + "/admin/ranks/{id}", rankHandler::updateRank);
        app.get(basePath + "/admin/permissions/groups", rankHandler::getPermissionGroups);

        app.get(basePath + "/admin/ranks/errors", rankHandler::listRankErrors);
        // Both DELETE routes for errors share clearRankErrors; one has no id path parameter and
        // the other has one.
        app.delete(basePath + "/admin/ranks/errors", rankHandler::clearRankErrors);
        app.delete(basePath + "/admin/ranks/errors/{id}", rankHandler::clearRankErrors);
        // Registered after the errors routes: the first matching route wins.
        app.delete(basePath + "/admin/ranks/{id}", rankHandler::deleteRank);
    }
}
