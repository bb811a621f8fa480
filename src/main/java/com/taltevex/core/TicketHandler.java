/*
 * Javalin handlers for the support-ticket endpoints. Each one first calls getTicketService, which
 * sends 404 and returns null when tickets are disabled. Player endpoints then resolve the account
 * through WebRequestGuard and stop without writing anything further when that yields null. Admin
 * access is granted by a request attribute or AdminApi. Text fields are sanitised and
 * length-checked here before TicketManager is called, and every error body is a JSON object under
 * the "error" key.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import io.javalin.http.Context;
import com.taltevex.tickets.Ticket;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

/**
 * HTTP handler for the ticket system. Thin adapter: resolves player identity via
 * WebRequestGuard, checks admin auth via AdminApi, and delegates all logic to TicketManager.
 */
public class TicketHandler {

    /** JSON request body for the ticket endpoints. */
    public static class TicketRequest {
        /**
         * Deserialized from the JSON body; absent fields stay null. Create uses subject, category
         * and message, a reply uses only message, and a status update uses only status.
         */
        public String subject;
        public String category;
        public String message;
        public String status;
    }

    private static final String ERROR_KEY = "error";

    private final TalteVexPlugin plugin;
    private final WebRequestGuard webRequestGuard;
    private final AdminApi adminAuth;

    public TicketHandler(TalteVexPlugin plugin, WebRequestGuard webRequestGuard, AdminApi adminAuth) {
        this.plugin = plugin;
        this.webRequestGuard = webRequestGuard;
        this.adminAuth = adminAuth;
    }

    // -- Request/guard helpers ---------------------------------------------

    private TicketManager getTicketService(Context ctx) {
        // Sends the 404 itself, so callers only need to return when this gives null.
        TicketManager ticketManager = plugin.getTicketManager();
        if (ticketManager == null || !ticketManager.isEnabled()) {
            ctx.status(404).json(Map.of(ERROR_KEY, "Tickets are disabled"));
            return null;
        }
        return ticketManager;
    }

    private TicketRequest readRequestBody(Context ctx) {
        try {
            // A malformed or empty body becomes an all-null request, so the validation that
            // follows answers 400 instead of the exception escaping.
            TicketRequest req = ctx.bodyAsClass(TicketRequest.class);
            return req != null ? req : new TicketRequest();
        } catch (RuntimeException e) {
            return new TicketRequest();
        }
    }

    /** Strip control chars (keeping newlines/tabs) and enforce a length cap. */
    private static String sanitizeText(String input, int maxLen) {
        if (input == null) return null;
        // The pattern strips control characters other than \n and \t, so \r is removed too, then
        // trims surrounding whitespace.
        String clean = input.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").trim();
        // Empty and over-long input both give null, so callers cannot tell them apart; length is
        // measured after stripping, so 4,001 characters including one control character pass a
        // 4,000 cap.
        if (clean.isEmpty() || clean.length() > maxLen) return null;
        return clean;
    }

    // -- Owner endpoints (player-scoped) -----------------------------------

    public void listOwnTickets(Context ctx) {
        TicketManager ticketManager = getTicketService(ctx);
        // Account resolution is skipped when the service is disabled, so the 404 from
        // getTicketService is the only response written.
        UUID player = ticketManager != null ? webRequestGuard.resolveAccountId(ctx) : null;
        if (player == null) return;

        ctx.json(ticketManager.getPlayerTickets(player.toString()));
    }

    public void createTicket(Context ctx) {
        TicketManager ticketManager = getTicketService(ctx);
        UUID player = ticketManager != null ? webRequestGuard.resolveAccountId(ctx) : null;
        if (player == null) return;
        TicketRequest req = readRequestBody(ctx);
        String subject = sanitizeText(req.subject, TicketManager.MAX_SUBJECT_LENGTH);
        String message = sanitizeText(req.message, TicketManager.MAX_MESSAGE_LENGTH);
        if (subject == null || message == null) {
            ctx.status(400).json(Map.of(ERROR_KEY, "Subject (max 100 chars) and message (max 4000 chars) are required"));
            return;
        }
        // A missing or unlisted category is silently replaced by "Other" rather than rejected.
        String category = (req.category != null && TicketManager.CATEGORIES.contains(req.category)) ? req.category : "Other";

        // Cap open tickets per player
        if (ticketManager.countActiveTickets(player.toString()) >= ticketManager.getMaxOpenPerPlayer()) {
            // The limit is checked before the ticket is created, using the count and maximum held
            // by TicketManager.
            ctx.status(429).json(Map.of(ERROR_KEY,
                    "You already have the maximum number of open tickets. Please wait for a reply or close an existing ticket."));
            return;
        }

        OfflinePlayer op = plugin.getServer().getOfflinePlayer(player);
        // Without a known player name, the first 8 characters of the UUID string are used, for
        // example "3f2a9c1e".
        String name = op.getName() != null ? op.getName() : player.toString().substring(0, 8);

        Ticket ticket = ticketManager.createTicket(player.toString(), name, subject, category, message);
        // A null result from TicketManager is reported as the same open-ticket limit.
        if (ticket == null) {
            ctx.status(429).json(Map.of(ERROR_KEY, "You already have the maximum number of open tickets."));
            return;
        }
        ctx.status(201).json(ticket);
    }

    public void getTicket(Context ctx) {
        TicketManager ticketManager = getTicketService(ctx);
        if (ticketManager == null) return;

        String id = ctx.pathParam("id");
        Ticket ticket = ticketManager.getTicket(id);
        if (ticket == null) {
            ctx.status(404).json(Map.of(ERROR_KEY, "Ticket not found"));
            return;
        }
        // Admins may read any ticket and skip account resolution entirely.
        if (isAdminRequest(ctx)) {
            ctx.json(ticket);
            return;
        }
        UUID player = webRequestGuard.resolveAccountId(ctx);
        if (player == null) return;

        if (!player.toString().equals(ticket.getPlayerUuid())) {
            // Don't leak existence; report not found
            ctx.status(404).json(Map.of(ERROR_KEY, "Ticket not found"));
            return;
        }
        ctx.json(ticket);
    }

    public void addReply(Context ctx) {
        TicketManager ticketManager = getTicketService(ctx);
        if (ticketManager == null) return;

        String id = ctx.pathParam("id");
        Ticket ticket = ticketManager.getTicket(id);
        if (ticket == null) {
            ctx.status(404).json(Map.of(ERROR_KEY, "Ticket not found"));
            return;
        }
        TicketRequest req = readRequestBody(ctx);
        String message = sanitizeText(req.message, TicketManager.MAX_MESSAGE_LENGTH);
        if (message == null) {
            ctx.status(400).json(Map.of(ERROR_KEY, "Message is required (max 4000 chars)"));
            return;
        }

        String authorName;
        String authorUuid;
        // The admin check comes first, so staff can reply to a closed ticket; only the owner path
        // enforces the closed status.
        boolean fromStaff = isAdminRequest(ctx);
        if (fromStaff) {
            // Staff replies are attributed to "Admin"
            authorName = "Admin";
            authorUuid = null;
        } else {
            UUID player = webRequestGuard.resolveAccountId(ctx);
            if (player == null) return;
            if (!player.toString().equals(ticket.getPlayerUuid())) {
                ctx.status(404).json(Map.of(ERROR_KEY, "Ticket not found"));
                return;
            }
            if (ticket.getStatus() == Ticket.TicketStatus.CLOSED) {
                ctx.status(409).json(Map.of(ERROR_KEY, "This ticket is closed. Please open a new one."));
                return;
            }
            authorName = ticket.getPlayerName();
            authorUuid = player.toString();
        }

        // A false result from TicketManager is reported as 409 whatever its cause.
        if (!ticketManager.addReply(id, authorName, authorUuid, message, fromStaff)) {
            ctx.status(409).json(Map.of(ERROR_KEY, "This ticket cannot take more replies"));
            return;
        }
        // The ticket is fetched again so the response includes the reply just added.
        ctx.json(ticketManager.getTicket(id));
    }

    // -- Staff endpoints (admin gated) -------------------------------------

    private boolean isAdminRequest(Context ctx) {
        // Either a request attribute equal to Boolean.TRUE under "super_admin" or a passing
        // AdminApi check grants admin access.
        return Boolean.TRUE.equals(ctx.attribute("super_admin")) || adminAuth.isAuthenticated(ctx);
    }

    /** Require admin auth, or send 401. Returns true if allowed. */
    private boolean requireAdmin(Context ctx) {
        if (isAdminRequest(ctx)) return true;
        ctx.status(401).json(Map.of(ERROR_KEY, "Admin authentication required"));
        return false;
    }

    public void listAllTickets(Context ctx) {
        TicketManager ticketManager = getTicketService(ctx);
        if (ticketManager == null || !requireAdmin(ctx)) return;

        Ticket.TicketStatus status = null;
        String raw = ctx.queryParam("status");
        if (raw != null && !raw.isEmpty()) {
            try {
                // Matching is case-insensitive with Locale.ROOT; an unknown value falls back to
                // null, the same as giving no filter.
                status = Ticket.TicketStatus.valueOf(raw.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                status = null;
            }
        }
        ctx.json(ticketManager.getTicketsByStatus(status));
    }

    public void updateTicketStatus(Context ctx) {
        TicketManager ticketManager = getTicketService(ctx);
        if (ticketManager == null || !requireAdmin(ctx)) return;

        TicketRequest req = readRequestBody(ctx);
        Ticket.TicketStatus status;
        try {
            // A missing status becomes the string "null", which upper-cases to "NULL", matches no
            // constant and yields 400.
            status = Ticket.TicketStatus.valueOf(String.valueOf(req.status).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            ctx.status(400).json(Map.of(ERROR_KEY, "Invalid status"));
            return;
        }

        String id = ctx.pathParam("id");
        // A false result is treated as an unknown ticket ID.
        if (!ticketManager.setTicketStatus(id, status)) {
            ctx.status(404).json(Map.of(ERROR_KEY, "Ticket not found"));
            return;
        }
        ctx.json(ticketManager.getTicket(id));
    }

    public void getTicketStats(Context ctx) {
        TicketManager ticketManager = getTicketService(ctx);
        if (ticketManager == null || !requireAdmin(ctx)) return;

        ctx.json(ticketManager.getStats());
    }

}
