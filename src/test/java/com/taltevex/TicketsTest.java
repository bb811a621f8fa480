package com.taltevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import com.taltevex.core.TicketManager;
import com.taltevex.events.TicketCreatedEvent;
import com.taltevex.events.TicketReplyEvent;
import com.taltevex.events.TicketStatusChangeEvent;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TicketsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void linkedPlayerOpensListsReadsAndRepliesOnlyToOwnTickets(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, Map.of())) {
            assertTrue(test.get("/").body().contains("tickets.js") && test.get("/tickets.js").statusCode() == 200);
            assertTrue(test.get("/admin").body().contains("tickets-admin.js"));
            assertEquals(401, test.get("/api/tickets").statusCode());
            String[] alex = player(test, "Alex");
            HttpResponse<String> opened = open(test, alex, "Lost items", "Bug", "I fell in lava");
            assertEquals(201, opened.statusCode(), opened.body());
            String id = json(opened).get("id").asText();
            assertEquals(id, json(test.get("/api/tickets", alex)).get(0).get("id").asText());
            JsonNode replied = json(test.post("/api/tickets/" + id + "/reply", "{\"message\":\"Any news?\"}", alex));
            assertEquals("Any news?", replied.get("messages").get(1).get("content").asText());
            JsonNode read = json(test.get("/api/tickets/" + id, alex));
            assertEquals("Alex OPEN 2", read.get("playerName").asText() + " " + read.get("status").asText() + " "
                    + read.get("messages").size());

            // Another player neither lists, reads nor answers it.
            String[] bob = player(test, "Bob");
            assertEquals(0, json(test.get("/api/tickets", bob)).size());
            assertEquals(404, test.get("/api/tickets/" + id, bob).statusCode());
            assertEquals(404, test.post("/api/tickets/" + id + "/reply", "{\"message\":\"mine\"}", bob).statusCode());
        }
    }

    @Test
    void staffRepliesAndResolvesAndTheTicketSurvivesARestart(@TempDir File dir) throws Exception {
        String id;
        try (TestServer test = start(dir, Map.of())) {
            String[] alex = player(test, "Alex");
            id = json(open(test, alex, "Lost items", "Bug", "I fell in lava")).get("id").asText();
            test.post("/api/tickets/" + id + "/reply", "{\"message\":\"Any news?\"}", alex);
            assertEquals(401, test.get("/api/admin/tickets").statusCode());
            String[] staff = staff(test);
            assertEquals(id, json(test.get("/api/admin/tickets", staff)).get(0).get("id").asText());
            JsonNode reply = json(test.post("/api/tickets/" + id + "/reply", "{\"message\":\"Restored.\"}", staff));
            assertEquals("IN_PROGRESS", reply.get("status").asText());
            assertEquals("Admin true", reply.get("messages").get(2).get("author").asText() + " "
                    + reply.get("messages").get(2).get("staff").asBoolean());
            assertEquals("RESOLVED", json(status(test, id, "resolved", staff)).get("status").asText());
            assertEquals(1, json(test.get("/api/admin/tickets?status=resolved", staff)).size());
            assertEquals(0, json(test.get("/api/admin/tickets?status=open", staff)).size());
            assertEquals(Map.of("total", 1, "open", 0, "inProgress", 0, "resolved", 1, "closed", 0),
                    JSON.convertValue(json(test.get("/api/admin/tickets/stats", staff)), Map.class));
        }
        try (TestServer test = start(dir, Map.of())) {
            JsonNode ticket = json(test.get("/api/tickets/" + id, staff(test)));
            assertEquals("RESOLVED", ticket.get("status").asText());
            assertEquals(List.of("I fell in lava", "Any news?", "Restored."),
                    ticket.get("messages").findValuesAsText("content"));
            assertEquals(1, json(test.get("/api/tickets", player(test, "Alex"))).size());
        }
    }

    @Test
    void eventsAndDiscordWebhooksGoToTheConfiguredUrl(@TempDir File dir) throws Exception {
        List<String> posted = new CopyOnWriteArrayList<>();
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";
        try (TestServer test = start(dir, Map.of("webhooks.enabled", true, "webhooks.url", url))) {
            List<String> events = new CopyOnWriteArrayList<>();
            test.server.onMainThread(() -> {
                Bukkit.getPluginManager().registerEvents(new Listener() {
                    @EventHandler
                    public void onCreated(TicketCreatedEvent event) {
                        events.add("created " + event.getPlayerName() + " " + event.getSubject());
                    }

                    @EventHandler
                    public void onReply(TicketReplyEvent event) {
                        events.add("reply " + event.getAuthor() + " " + event.getContent() + " " + event.isAdminReply());
                    }

                    @EventHandler
                    public void onStatus(TicketStatusChangeEvent event) {
                        events.add("status " + event.getOldStatus() + " " + event.getNewStatus());
                    }
                }, Bukkit.getPluginManager().getPlugin("TalteVex"));
                return null;
            });
            String[] alex = player(test, "Alex");
            String id = json(open(test, alex, "Lost *items*", "Bug", "lava")).get("id").asText();
            String[] staff = staff(test);
            test.post("/api/tickets/" + id + "/reply", "{\"message\":\"Restored.\"}", staff);
            status(test, id, "RESOLVED", staff);
            TestServer.await("four events", () -> events.size() == 4);
            assertEquals(List.of("created Alex Lost *items*", "reply Admin Restored. true", "status OPEN IN_PROGRESS",
                    "status IN_PROGRESS RESOLVED"), events);

            test.console("as Alex winv enable");
            test.console("as Alex winv disable");
            TestServer.await("five webhooks", () -> posted.size() == 5);
            List<String> titles = new ArrayList<>();
            for (String body : posted) {
                titles.add(JSON.readTree(body).get("embeds").get(0).get("title").asText());
            }
            assertEquals(List.of("TalteVex Disabled", "TalteVex Enabled", "\u2705 Ticket Resolved",
                    "\ud83c\udfab New Ticket Created", "\uD83D\uDCAC Staff Reply"), titles.stream().sorted().toList());
            String created = posted.stream().filter(b -> b.contains("New Ticket")).findFirst().orElseThrow();
            assertTrue(created.contains("Lost \\\\*items\\\\*") && created.contains("\"parse\":[]"), created);
        } finally {
            receiver.stop(0);
        }
    }

    @Test
    void limitsStatusChangesAndBadInput(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, Map.of("tickets.max-per-player", 2))) {
            String[] alex = player(test, "Alex");
            String[] staff = staff(test);
            // Open and in-progress tickets count toward the cap; a resolved one frees a slot.
            String first = json(open(test, alex, "One", "Store", "x")).get("id").asText();
            assertEquals(201, open(test, alex, "Two", "Nonsense", "x").statusCode());
            assertEquals(429, open(test, alex, "Three", "Bug", "x").statusCode());
            status(test, first, "resolved", staff);
            JsonNode third = json(open(test, alex, "Three", "Bug", "x"));
            assertTrue(test.get("/api/tickets", alex).body().contains("\"subject\":\"Two\",\"category\":\"Other\""));

            // Status names are checked; a closed ticket takes staff replies but not the player's.
            String id = third.get("id").asText();
            assertEquals(400, status(test, id, "DONE", staff).statusCode());
            assertEquals(400, status(test, id, null, staff).statusCode());
            assertEquals(404, status(test, "no-such-id", "OPEN", staff).statusCode());
            assertEquals(401, status(test, id, "CLOSED", alex).statusCode());
            status(test, id, "closed", staff);
            assertEquals(409, test.post("/api/tickets/" + id + "/reply", "{\"message\":\"hi\"}", alex).statusCode());
            assertEquals(200, test.post("/api/tickets/" + id + "/reply", "{\"message\":\"hi\"}", staff).statusCode());
            assertEquals("CLOSED", json(test.get("/api/tickets/" + id, alex)).get("status").asText());

            // Subject and message are required, control characters stripped, lengths capped.
            assertEquals(400, open(test, alex, " \u0007 ", "Bug", "x").statusCode());
            assertEquals(400, open(test, alex, "s".repeat(101), "Bug", "x").statusCode());
            assertEquals(400, open(test, alex, "Subject", "Bug", "m".repeat(4001)).statusCode());
            assertEquals(400, test.post("/api/tickets", "not json", alex).statusCode());
            assertEquals(400, test.post("/api/tickets/" + first + "/reply", "{}", alex).statusCode());
            assertEquals(404, test.get("/api/tickets/no-such-id", alex).statusCode());
        }
        try (TestServer test = start(dir, Map.of("tickets.enabled", false))) {
            assertEquals(404, test.get("/api/tickets").statusCode());
        }
    }

    @Test
    void openTicketsPlaceholderCountsThePlayersActiveTickets(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, Map.of(), "PlaceholderAPI")) {
            String[] alex = player(test, "Alex");
            String first = json(open(test, alex, "One", "Bug", "x")).get("id").asText();
            open(test, alex, "Two", "Bug", "x");
            assertEquals("2", PermissionPluginsTest.papi(test, "Alex", "%webinv_tickets_open%"));
            status(test, first, "closed", staff(test));
            assertEquals("1", PermissionPluginsTest.papi(test, "Alex", "%webinv_tickets_open%"));
        }
        try (TestServer test = start(dir, Map.of("tickets.enabled", false), "PlaceholderAPI")) {
            test.console("join Alex");
            assertEquals("0", PermissionPluginsTest.papi(test, "Alex", "%webinv_tickets_open%"));
        }
    }

    @Test
    void corruptFileIsSetAsideAndOldResolvedTicketsClose(@TempDir File dir) throws Exception {
        File folder = new File(dir, "plugins/TalteVex");
        folder.mkdirs();
        Files.writeString(new File(folder, "tickets.json").toPath(), "[{\"id\": broken");
        String old;
        String recent;
        try (TestServer test = start(dir, Map.of())) {
            String[] corrupt = folder.list((d, name) -> name.startsWith("tickets.corrupt-"));
            assertEquals(1, corrupt.length);
            assertEquals("[{\"id\": broken", Files.readString(new File(folder, corrupt[0]).toPath()));
            String[] alex = player(test, "Alex");
            String[] staff = staff(test);
            old = json(open(test, alex, "Old", "Bug", "x")).get("id").asText();
            recent = json(open(test, alex, "Recent", "Bug", "x")).get("id").asText();
            status(test, old, "RESOLVED", staff);
            status(test, recent, "RESOLVED", staff);
        }
        // The old one was resolved eight days ago.
        File file = new File(folder, "tickets.json");
        JsonNode all = JSON.readTree(file);
        for (JsonNode ticket : all) {
            if (ticket.get("id").asText().equals(old)) {
                ((ObjectNode) ticket).put("updatedAt",
                        System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
            }
        }
        JSON.writeValue(file, all);
        try (TestServer test = start(dir, Map.of("tickets.auto-close-days", 0))) {
            autoClose();
            assertEquals(List.of("RESOLVED", "RESOLVED"),
                    json(test.get("/api/admin/tickets", staff(test))).findValuesAsText("status"));
            test.setConfig(Map.of("tickets.auto-close-days", 7));
            test.console("winv reload");
            autoClose();
            String[] staff = staff(test);
            assertEquals("CLOSED", json(test.get("/api/tickets/" + old, staff)).get("status").asText());
            assertEquals("RESOLVED", json(test.get("/api/tickets/" + recent, staff)).get("status").asText());
        }
    }

    private static TestServer start(File dir, Map<String, Object> settings, String... standIns) throws Exception {
        Map<String, Object> all = new HashMap<>(Map.of("admin.password", "pw", "web.rate-limit.auth", 1000));
        all.putAll(settings);
        return TestServer.start(dir, all, standIns);
    }

    /** The running TicketManager's hourly auto-close, run now. */
    private static void autoClose() throws Exception {
        TicketManager tickets = ((TalteVexPlugin) Bukkit.getPluginManager().getPlugin("TalteVex")).getTicketManager();
        Method method = TicketManager.class.getDeclaredMethod("autoCloseResolvedTickets");
        method.setAccessible(true);
        method.invoke(tickets);
    }

    /** Joins the player and links a store session as the page does; the auth header. */
    private static String[] player(TestServer test, String name) throws Exception {
        test.console("join " + name);
        JsonNode code = json(test.post("/api/store/link", ""));
        test.console("as " + name + " winv link " + code.get("code").asText());
        String token = json(test.post("/api/store/verify", JSON.writeValueAsString(
                Map.of("code", code.get("code").asText(), "claim", code.get("claim").asText())))).get("token").asText();
        return new String[]{"Authorization", "Bearer " + token};
    }

    /** Logs in to the admin dashboard; the auth header. */
    private static String[] staff(TestServer test) throws Exception {
        String token = json(test.post("/api/admin/login", "{\"password\":\"pw\"}")).get("token").asText();
        return new String[]{"X-Admin-Token", token};
    }

    private static HttpResponse<String> open(TestServer test, String[] auth, String subject, String category,
            String message) throws Exception {
        return test.post("/api/tickets", JSON.writeValueAsString(
                Map.of("subject", subject, "category", category, "message", message)), auth);
    }

    /** PUT /api/admin/tickets/{id}/status; a null status sends an empty body. */
    private static HttpResponse<String> status(TestServer test, String id, String status, String[] auth)
            throws Exception {
        String body = status == null ? "{}" : "{\"status\":\"" + status + "\"}";
        return test.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + test.port + "/api/admin/tickets/" + id
                + "/status")).PUT(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json"),
                auth);
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }
}
