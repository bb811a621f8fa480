/*
 * Drives rank purchases end to end: a test server with economy and permission plugins is started,
 * players join and get a balance through console commands, a web session is linked to a player,
 * and the rank endpoints are called over HTTP. Results are checked in response bodies, in the
 * permission plugin's parent listing, in the balance endpoint, in purchase events and in the rank
 * error file. The start helper writes ranks.yml and creates the groups those ranks name, so the
 * rule tests all share one set of ranks. The helpers share one Jackson mapper, and a null token
 * becomes a request with no auth header.
 */
package com.taltevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltevex.events.RankPurchaseEvent;
import com.taltevex.stubs.StandInPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RanksTest {

    /**
     * Shared mapper that parses every response body and writes the verify request.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** ranks.yml of the rule tests. */
    private static final String RANKS = """
            ranks:
              vip: {display-name: VIP, price-ingame: 100.0}
              timed: {price-ingame: 10.0, duration: 30}
              free: {price-ingame: 0}
              hidden: {price-ingame: 5.0, enabled: false}
              undo:
                price-ingame: 50.0
                duration: 1
                commands: ["lp user %player% parent add a", "lp user %player% parent addtemp b %duration%d", "nosuchcommand %player%"]
              partial:
                price-ingame: 50.0
                commands: ["lp user %player% parent add a", "money %player% 7", "nosuchcommand"]
            """;

    @Test
    void linkedPlayerBuysTheShippedRankGrantedThroughLuckPerms(@TempDir File dir) throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of(), "Vault", "LuckPerms")) {
            List<String> events = new CopyOnWriteArrayList<>();
            // Each purchase event is recorded as one line, so name, rank, price and payment type
            // are compared in a single assertion.
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onPurchase(RankPurchaseEvent e) {
                    events.add(e.getPlayerName() + " " + e.getRankId() + " " + e.getPrice() + " " + e.getPaymentType());
                }
            }, plugin());
            test.console("lp creategroup vip");
            test.console("money Alex 1500");
            test.console("join Alex");
            // Without a token the listing has no owned field at all, and a purchase is refused
            // with 401.
            assertFalse(rank(test, null, "vip").has("owned"));
            assertEquals(401, buy(test, null, "vip").statusCode());
            String token = link(test, "Alex");
            // Once a session is linked, owned is present and is false until the purchase.
            assertFalse(rank(test, token, "vip").get("owned").asBoolean());

            HttpResponse<String> bought = buy(test, token, "vip");
            assertEquals(200, bought.statusCode(), bought.body());
            assertTrue(bought.body().contains("Successfully purchased VIP!"));
            // Worked balance: 1500 is set, and the vip price of 1000 (as the event shows) leaves
            // the 500 checked below.
            assertEquals("Alex's parents: default, vip", parents(test, "Alex"));
            assertTrue(rank(test, token, "vip").get("owned").asBoolean());
            assertEquals(500.0, balance(test, token));
            // The newest transaction log entry is the purchase itself.
            assertEquals("rank_purchase", plugin().getTransactionLog().getRecent(1).get(0).type);
            assertEquals(List.of("Alex vip 1000.0 INGAME"), events);
        }
        // With ranks off, no rank manager exists and the rank listing answers 404; only LuckPerms
        // is loaded this time.
        try (TestServer test = TestServer.start(dir, Map.of("ranks.enabled", false), "LuckPerms")) {
            assertNull(plugin().getRankManager());
            assertEquals(404, test.get("/api/ranks").statusCode());
        }
    }

    @Test
    void purchaseRulesOwnershipCooldownFundsAndTimedGrant(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir)) {
            test.console("money Alex 120");
            test.console("join Alex");
            String token = link(test, "Alex");
            // A disabled rank is left out of the listing, so find returns null, and buying it
            // reports it as unavailable rather than not found.
            assertNull(rank(test, token, "hidden"));
            assertTrue(buy(test, token, "hidden").body().contains("currently unavailable"));
            // A rank with a zero in-game price cannot be bought with in-game money.
            assertTrue(buy(test, token, "free").body().contains("cannot be purchased with in-game currency"));
            assertTrue(buy(test, token, "nosuch").body().contains("Rank not found"));
            // An upper-case id is rejected as invalid, although vip exists in lower case.
            assertTrue(buy(test, token, "VIP").body().contains("Invalid rank"));

            // Owned through an explicitly set permission node (the permission hook is LuckPerms).
            test.console("perm Alex group.vip true");
            assertTrue(rank(test, token, "vip").get("owned").asBoolean());
            assertTrue(buy(test, token, "vip").body().contains("You already have this rank"));
            // Setting the node to false removes ownership again, and a balance of 50 is then below
            // the price of 100.
            test.console("perm Alex group.vip false");
            test.console("money Alex 50");
            assertTrue(buy(test, token, "vip").body().contains("Insufficient funds"));

            // No commands and a duration: "parent addtemp timed 30d".
            test.console("money Alex 120");
            // The balance is reset to 120, and timed costs 10, which leaves 110.
            assertEquals(200, buy(test, token, "timed").statusCode());
            String line = parents(test, "Alex");
            // The expiry is the text between "expires " and the last character of the info line,
            // parsed as an ISO instant.
            Instant expiry = Instant.parse(line.substring(line.indexOf("expires ") + 8, line.length() - 1));
            // 30 days are 720 hours. A few seconds have already passed and toHours truncates, so
            // the remaining span reads 719.
            assertEquals(30 * 24 - 1, Duration.between(Instant.now(), expiry).toHours(), line);
            assertTrue(rank(test, token, "timed").get("owned").asBoolean());

            // Within two minutes of a purchase the rank is not sold again, even when no longer held.
            test.console("lp user Alex parent removetemp timed");
            // Removing the temporary parent drops ownership in the listing. The next buy is still
            // refused, and the balance shows a single charge: 120 minus 10 is 110.
            assertFalse(rank(test, token, "timed").get("owned").asBoolean());
            assertTrue(buy(test, token, "timed").body().contains("You already have this rank"));
            assertEquals(110.0, balance(test, token));

            // Once the player has quit, a purchase is refused even with a valid token.
            test.console("quit Alex");
            assertTrue(buy(test, token, "vip").body().contains("must be online"));
        }
    }

    @Test
    void failedCommandUndoesTheEarlierOnesRefundsAndLogsTheError(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir)) {
            // The undo rank and the partial rank each cost 50 of this 100.
            test.console("money Alex 100");
            test.console("join Alex");
            String token = link(test, "Alex");

            // parent add and parent addtemp are undone (remove, removetemp), then the money refunded.
            HttpResponse<String> undone = buy(test, token, "undo");
            assertTrue(undone.body().contains("You have been refunded"), undone.body());
            // Only default remains, so both a and b were removed, and the balance is back to the
            // full 100.
            assertEquals("Alex's parents: default", parents(test, "Alex"));
            assertEquals(100.0, balance(test, token));

            // A command without an undo (money) leaves a partial grant: the rest is undone, no refund.
            HttpResponse<String> partial = buy(test, token, "partial");
            assertTrue(partial.body().contains("only partly granted"), partial.body());
            assertEquals("Alex's parents: default", parents(test, "Alex"));
            // Worked balance: 100 minus 50 leaves 50, the money command then sets it to 7, and
            // with no refund it stays at 7.
            assertEquals(7.0, balance(test, token));

            // Both failures are written to rank_errors.yml, and the partial one is marked as not
            // refunded.
            String errors = read(new File(dir, "plugins/TalteVex/rank_errors.yml"));
            assertTrue(errors.contains("rank-id: undo") && errors.contains("PARTIAL GRANT, not refunded"), errors);
        }
        // The other command kinds LuckPermsUndo knows (contexts kept, values and durations dropped).
        Method undo = Class.forName("com.taltevex.core.LuckPermsUndo").getDeclaredMethod("toUndoCommand", String.class);
        undo.setAccessible(true);
        String[][] cases = {{"permission set p true server=a", "permission unset p server=a"},
                {"permission settemp p true 1d", "permission unsettemp p"}, {"meta set k v", "meta unset k"},
                {"meta settemp k v 1d", "meta unsettemp k"}};
        for (String[] c : cases) {
            assertEquals("lp user A " + c[1], undo.invoke(null, "lp user A " + c[0]));
        }
        // A command on a group rather than a user yields null.
        assertNull(undo.invoke(null, "lp group vip parent add a"));
    }

    @Test
    void pendingRanksAreGrantedWhenThePlayerJoins(@TempDir File dir) throws Exception {
        File folder = new File(dir, "plugins/TalteVex");
        folder.mkdirs();
        File pending = new File(folder, "pending_ranks.yml");
        // One entry is keyed by a lower-case player name and the other by an offline UUID; the
        // second lists the undo rank, whose grant fails.
        Files.writeString(pending.toPath(), "bob: [vip]\n" + StandInPlayer.offlineUuid("Alex") + ": [undo]\n");
        try (TestServer test = start(dir)) {
            test.console("join Bob");
            test.console("join Alex");
            // The grants run after the join, so each outcome is polled for rather than checked at
            // once.
            TestServer.await("Bob's rank", () -> parents(test, "Bob").endsWith("vip"));
            TestServer.await("Alex's failed grant", () -> !plugin().getRankManager().getRankErrors().isEmpty());
            // A successful grant deletes that player's entry from the pending file.
            TestServer.await("Bob's entry removed", () -> !read(pending).contains("bob"));
            // A failed grant stays pending.
            assertTrue(read(pending).contains("undo"));
            // The error for the failed join-time grant has a token that starts with this text.
            assertTrue(plugin().getRankManager().getRankErrors().values().iterator().next().getToken()
                    .startsWith("Pending grant failed"));
        }
    }

    @Test
    void adminManagesRanksGroupsAndErrors(@TempDir File dir) throws Exception {
        // The admin password is set in config; the login returns a token that is sent back in the
        // X-Admin-Token header.
        try (TestServer test = TestServer.start(dir, Map.of("admin.password", "pw"), "LuckPerms")) {
            test.console("lp creategroup gold");
            // Without that header the admin listing answers 401.
            assertEquals(401, test.get("/api/admin/ranks").statusCode());
            String[] admin = {"X-Admin-Token", json(test.post("/api/admin/login", "{\"password\":\"pw\"}")).get("token").asText()};

            // The groups come from LuckPerms and include default and the group just created.
            JsonNode groups = json(test.get("/api/admin/permissions/groups", admin));
            assertEquals("LuckPerms", groups.get("plugin").asText());
            assertTrue(groups.get("groups").findValuesAsText("id").containsAll(List.of("default", "gold")));

            // Commands sent are ignored while ranks.web-editable-commands is off.
            assertEquals(201, test.post("/api/admin/ranks", "{\"id\":\" Errors \",\"priceIngame\":5,\"commands\":[\"say x\"]}", admin).statusCode());
            assertEquals(409, test.post("/api/admin/ranks", "{\"id\":\"errors\"}", admin).statusCode());
            assertEquals(400, send(test, "PUT", "/api/admin/ranks/errors", "{\"priceIngame\":-1}", admin).statusCode());
            assertEquals(200, send(test, "PUT", "/api/admin/ranks/errors", "{\"displayName\":\"Err\",\"commands\":[\"say x\"]}", admin).statusCode());
            // The update set only the display name. The price of 5 is kept, the permission
            // defaults to group.errors, and commands stay empty because the ones sent were
            // ignored.
            JsonNode created = adminRank(test, admin, "errors");
            assertEquals("Err group.errors 5.0 []", created.get("displayName").asText() + " " + created.get("permission").asText()
                    + " " + created.get("priceIngame").asDouble() + " " + created.get("commands"));
            // After editable commands are turned on and the config is reloaded, a leading slash is
            // stripped and a blank command is dropped.
            test.setConfig(Map.of("ranks.web-editable-commands", true));
            test.console("winv reload");
            send(test, "PUT", "/api/admin/ranks/errors", "{\"commands\":[\"/lp user %player% parent add gold\",\" \"]}", admin);
            assertEquals("[\"lp user %player% parent add gold\"]", adminRank(test, admin, "errors").get("commands").toString());
            // The edits are written back to ranks.yml.
            assertTrue(read(new File(dir, "plugins/TalteVex/ranks.yml")).contains("display-name: Err"));

            // Rank errors: one cleared by id, then all; DELETE .../errors is not taken for the rank "errors".
            var ranks = plugin().getRankManager();
            // Two errors for the vip rank are logged directly through the rank manager, a few
            // milliseconds apart.
            for (String message : List.of("first", "second")) {
                ranks.logRankErrorMessage(StandInPlayer.offlineUuid("Alex"), "Alex", ranks.getRank("vip"), message);
                Thread.sleep(5);
            }
            JsonNode errors = json(test.get("/api/admin/ranks/errors", admin));
            assertEquals(2, errors.size());
            // The first listed id is deleted once with 200; deleting it again finds nothing and
            // gives 404.
            String id = errors.get(0).get("id").asText();
            assertEquals(200, send(test, "DELETE", "/api/admin/ranks/errors/" + id, null, admin).statusCode());
            assertEquals(404, send(test, "DELETE", "/api/admin/ranks/errors/" + id, null, admin).statusCode());
            assertEquals(200, send(test, "DELETE", "/api/admin/ranks/errors", null, admin).statusCode());
            assertEquals(0, json(test.get("/api/admin/ranks/errors", admin)).size());
            // Clearing all errors leaves the rank named errors in place.
            assertEquals("Err", adminRank(test, admin, "errors").get("displayName").asText());

            // vip here comes from the default rank file; deleting it twice gives 200 and then 404.
            assertEquals(200, send(test, "DELETE", "/api/admin/ranks/vip", null, admin).statusCode());
            assertEquals(404, send(test, "DELETE", "/api/admin/ranks/vip", null, admin).statusCode());
        }
    }

    /**
     * Writes the rule ranks before the server starts, so they are read at start, then creates
     * every group that the rank commands and durations name.
     */
    private static TestServer start(File dir) throws Exception {
        File folder = new File(dir, "plugins/TalteVex");
        folder.mkdirs();
        Files.writeString(new File(folder, "ranks.yml").toPath(), RANKS);
        TestServer test = TestServer.start(dir, Map.of(), "Vault", "LuckPerms");
        for (String group : List.of("vip", "timed", "a", "b")) {
            test.console("lp creategroup " + group);
        }
        return test;
    }

    /**
     * A fresh lookup on each call returns the plug-in of whichever server is running now, since
     * one test can start two servers.
     */
    private static TalteVexPlugin plugin() {
        return (TalteVexPlugin) Bukkit.getPluginManager().getPlugin("TalteVex");
    }

    /** "lp user <name> parent info" on the LuckPerms stand-in. */
    private static String parents(TestServer test, String name) {
        // The last console line holds the parent list, for example "<name>'s parents: default,
        // vip", with an expiry for a timed parent.
        List<String> lines = test.console("lp user " + name + " parent info");
        return lines.get(lines.size() - 1);
    }

    /** Links a web session to the player as the page does; returns the token. */
    private static String link(TestServer test, String name) throws Exception {
        // The link endpoint returns a code and a claim. The player confirms the code in game, and
        // both are then traded for a session token.
        JsonNode code = json(test.post("/api/store/link", ""));
        test.console("as " + name + " winv link " + code.get("code").asText());
        return json(test.post("/api/store/verify", JSON.writeValueAsString(
                Map.of("code", code.get("code").asText(), "claim", code.get("claim").asText())))).get("token").asText();
    }

    private static HttpResponse<String> buy(TestServer test, String token, String rankId) throws Exception {
        return test.post("/api/ranks/buy", "{\"rankId\":\"" + rankId + "\"}", auth(token));
    }

    private static double balance(TestServer test, String token) throws Exception {
        return json(test.get("/api/store/balance", auth(token))).get("balance").asDouble();
    }

    private static JsonNode rank(TestServer test, String token, String id) throws Exception {
        // Returns the rank with the given id from the public listing, or null when it is absent.
        return find(json(test.get("/api/ranks", auth(token))).get("ranks"), id);
    }

    private static JsonNode adminRank(TestServer test, String[] admin, String id) throws Exception {
        return find(json(test.get("/api/admin/ranks", admin)).get("ranks"), id);
    }

    /**
     * Linear search by exact id; returns null when no rank matches.
     */
    private static JsonNode find(JsonNode ranks, String id) {
        for (JsonNode rank : ranks) {
            if (rank.get("id").asText().equals(id)) {
                return rank;
            }
        }
        return null;
    }

    private static HttpResponse<String> send(TestServer test, String method, String path, String body, String[] headers)
            throws Exception {
        // Builds a request with any method to the test server's port; a null body becomes an empty
        // body, as the DELETE calls need.
        return test.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + test.port + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)), headers);
    }

    private static String[] auth(String token) {
        // No token means no headers at all, which is how the unauthenticated requests are made.
        return token == null ? new String[0] : new String[]{"Authorization", "Bearer " + token};
    }

    private static String read(File file) {
        // IOException is rethrown unchecked, so read needs no throws clause and can be called
        // inside the await conditions.
        try {
            return Files.readString(file.toPath());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        // Parses the body as JSON; a body that is not JSON makes this throw.
        return JSON.readTree(response.body());
    }
}
