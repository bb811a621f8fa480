/*
 * Lets a group of routes add its HTTP handlers to a Javalin application.
 */
package com.taltevex.web.routes;

import io.javalin.Javalin;

public interface RouteRegistrar {
    void register(Javalin app);
}
