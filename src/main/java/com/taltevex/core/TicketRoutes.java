/*
 * Binds player ticket routes and admin ticket routes under the given prefix to TicketHandler
 * methods. The path /admin/tickets/stats and the path /admin/tickets/{id}/status differ in segment
 * count, so "stats" is never taken as a ticket id.
 */
package com.taltevex.core;

import io.javalin.Javalin;
import com.taltevex.web.routes.RouteRegistrar;

public class TicketRoutes implements RouteRegistrar {

    private final TicketHandler ticketHandler;
    private final String basePath;

    public TicketRoutes(TicketHandler ticketHandler, String basePath) {
        this.ticketHandler = ticketHandler;
        this.basePath = basePath;
    }

    @Override
    public void register(Javalin app) {
        app.get(basePath + "/tickets", ticketHandler::listOwnTickets);
        app.post(basePath + "/tickets", ticketHandler::createTicket);
        app.get(basePath + "/tickets/{id}", ticketHandler::getTicket);
        app.post(basePath + "/tickets/{id}/reply", ticketHandler::addReply);
        app.get(basePath + "/admin/tickets", ticketHandler::listAllTickets);
        app.put(basePath + "/admin/tickets/{id}/status", ticketHandler::updateTicketStatus);
        app.get(basePath + "/admin/tickets/stats", ticketHandler::getTicketStats);
    }
}
