/*
 * End-to-end tests that start a TestServer in a temporary folder, drive it with console commands
 * such as join, give, quit and "as <player> winv ...", and then check the plugin's HTTP API.
 * Snapshots change asynchronously, so each test polls with TestServer.await until the JSON shows a
 * change instead of asserting at once. The body and status helpers turn request failures into ""
 * and -1, so a polling predicate just returns false and tries again. Config changes made through
 * setConfig take effect only after a "winv reload". The first test starts a second server on the
 * same folder to check what was saved to disk.
 */
package com.taltevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevex.events.PlayerDataUpdatedEvent;
import com.taltevex.events.TalteVexStatusChangeEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryViewerTest {

    /**
     * Joins the reply lines of a console command with newlines, so a contains check can match text
     * on any line.
     */
    private static String joined(List<String> lines) {
        return String.join("\n", lines);
    }

    @Test
    void playerDataFollowsJoinGiveQuitAndRestart(@TempDir File dir) throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of())) {
            test.console("join Alex");
            test.console("as Alex winv enable");
            test.console("equip Alex head DIAMOND_HELMET");
            test.console("effect Alex SPEED 1 60");
            test.console("advancement Alex story/mine_stone");
            test.console("stat Alex MOB_KILLS 7");
            test.console("give Alex DIAMOND 5");
            test.console("give Alex OAK_LOG 12");
            // OAK_LOG is given after DIAMOND, so the test waits for it first, then reads the body
            // once and checks every field against that single response.
            TestServer.await("both items", () -> body(test, "/api/player/Alex/inventory").contains("OAK_LOG"));
            String data = body(test, "/api/player/Alex/inventory");
            assertTrue(data.contains("\"material\":\"DIAMOND\",\"amount\":5"), data);
            // The armor array is expected to have four slots, with the helmet in the last one and
            // the other three null.
            assertTrue(data.contains("\"armor\":[null,null,null,{\"material\":\"DIAMOND_HELMET\""), data);
            assertTrue(data.contains("{\"type\":\"SPEED\",\"amplifier\":1,") && data.contains("\"mob_kills\":7"), data);
            assertTrue(data.contains("\"key\":\"minecraft:story/mine_stone\",\"title\":\"Mine Stone\",\"description\":\"\",\"done\":true"), data);

            test.console("quit Alex");
            // Quitting does not remove Alex from the players list; the test waits until his entry
            // is marked offline.
            TestServer.await("offline", () -> body(test, "/api/players").contains("\"online\":false"));
        }
        // Once the try block has closed the server, the player's data file must exist under data/,
        // named after the offline UUID derived from his name.
        String uuid = com.taltevex.stubs.StandInPlayer.offlineUuid("Alex").toString();
        assertTrue(new File(dir, "plugins/TalteVex/data/" + uuid + ".json").isFile());
        // An entry with a malformed uuid is skipped alone: Alex after it still loads, and stays in the file.
        Path enabled = new File(dir, "plugins/TalteVex/enabled-players.json").toPath();
        // replaceFirst puts the malformed entry at the front of the first JSON array, so
        // "[{...Alex}]" becomes "[{"uuid":"not-a-uuid","name":"Old"},{...Alex}]".
        Files.writeString(enabled, Files.readString(enabled).replaceFirst("\\[", "[{\"uuid\":\"not-a-uuid\",\"name\":\"Old\"},"));

        // The second start uses the same folder and has no join, so the inventory can only come
        // from the saved files.
        try (TestServer test = TestServer.start(dir, Map.of())) {
            String inventory = body(test, "/api/player/Alex/inventory");
            assertTrue(inventory.contains("OAK_LOG") && inventory.contains("DIAMOND"), inventory);
        }
        // The file is read after the second shutdown, so Alex's entry must survive the rewrite
        // that skipped the bad one.
        assertTrue(Files.readString(enabled).contains(uuid));
    }

    @Test
    void winvCommandsToggleVisibilityAndRefuseBadInput(@TempDir File dir) throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of())) {
            test.console("join Alex");
            // A bare winv only replies with a link that names the player; Alex stays hidden (404)
            // until he enables.
            assertTrue(joined(test.console("as Alex winv")).contains("?player=Alex"));
            assertEquals(404, test.get("/api/player/Alex").statusCode());

            assertTrue(joined(test.console("as Alex winv enable")).contains("now visible"));
            TestServer.await("Alex shown", () -> status(test, "/api/player/Alex") == 200);
            test.console("as Alex winv disable enderchest");
            // Disabling one section makes that route answer 403, while the full inventory JSON
            // reports the section as an empty array.
            TestServer.await("ender chest hidden", () -> status(test, "/api/player/Alex/enderchest") == 403);
            assertTrue(body(test, "/api/player/Alex/inventory").contains("\"enderChest\":[]"));

            // Three refusals: "armour" is not a known section name, a console without "as" is not
            // a player, and a plain player lacks permission to reload.
            assertTrue(joined(test.console("as Alex winv enable armour")).contains("Unknown section"));
            assertTrue(joined(test.console("winv enable")).contains("Only players"));
            assertTrue(joined(test.console("as Alex winv reload")).contains("permission"));

            test.console("as Alex winv disable");
            // There is no await here, so the test expects the disable to have taken effect by the
            // time the command returns.
            assertEquals(404, test.get("/api/player/Alex").statusCode());
            assertTrue(joined(test.console("as Alex winv disable")).contains("already hidden"));
        }
    }

    @Test
    void visibilityModesDecideForPlayers(@TempDir File dir) throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of())) {
            test.console("join Alex");
            test.console("join Bob");
            // The permission is granted before Dan joins, which makes him the only player shown
            // once the mode becomes PERMISSION.
            test.console("perm Dan dimictech.webinv.enable true");
            test.console("join Dan");
            test.console("as Alex winv enable");
            test.console("give Alex DIAMOND 2");
            TestServer.await("Alex's diamonds", () -> body(test, "/api/player/Alex/inventory").contains("DIAMOND"));

            // A reload into a mode reapplies it to everyone online.
            test.setConfig(Map.of("visibility.mode", "FORCE_ENABLED"));
            test.console("winv reload");
            // The total of 3 counts Alex, Bob and Dan, all of them shown by the forced mode,
            // whether or not they opted in.
            TestServer.await("everyone shown", () -> status(test, "/api/player/Bob") == 200
                    && body(test, "/api/player/Alex/inventory").contains("DIAMOND")
                    && body(test, "/api/players").contains("\"total\":3"));
            // Under a forced mode a player's own disable is refused with a reply saying the server
            // sets visibility.
            assertTrue(joined(test.console("as Bob winv disable")).contains("set by the server"));

            test.setConfig(Map.of("visibility.mode", "PERMISSION"));
            test.console("winv reload");
            // Cara joins after the switch and has no permission, so she is never shown.
            test.console("join Cara");
            TestServer.await("only Dan shown", () -> status(test, "/api/player/Bob") == 404
                    && status(test, "/api/player/Dan") == 200);
            assertEquals(404, test.get("/api/player/Cara").statusCode());

            // With ops-visible false, operators stay hidden even when they opt in; Eve is made an
            // op before she joins.
            test.setConfig(Map.of("visibility.mode", "OPTIONAL", "visibility.ops-visible", false));
            test.console("winv reload");
            // The reload into OPTIONAL hides Dan, whom only the permission had shown, so Alex
            // needs a fresh winv enable below.
            TestServer.await("opted-in players switched off", () -> status(test, "/api/player/Dan") == 404);
            test.console("op Eve");
            test.console("join Eve");
            assertTrue(joined(test.console("as Eve winv enable")).contains("hidden from the web"));
            assertEquals(404, test.get("/api/player/Eve").statusCode());
            test.console("as Alex winv enable");
            TestServer.await("Alex shown", () -> status(test, "/api/player/Alex") == 200);

            test.setConfig(Map.of("visibility.mode", "FORCE_DISABLED"));
            test.console("winv reload");
            TestServer.await("everyone hidden", () -> status(test, "/api/player/Alex") == 404);
        }
    }

    @Test
    void reloadRestartsTheWebServerOnANewPort(@TempDir File dir) throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of())) {
            // The test builds its requests to newPort itself; while the web server restarts, a
            // refused connection makes the predicate return false, and await retries.
            int newPort = TestServer.freePort();
            test.setConfig(Map.of("web.port", newPort));
            assertTrue(joined(test.console("winv reload")).contains("reloaded"));
            var client = java.net.http.HttpClient.newHttpClient();
            TestServer.await("new port", () -> {
                try {
                    return client.send(java.net.http.HttpRequest.newBuilder(
                            java.net.URI.create("http://127.0.0.1:" + newPort + "/api/health")).build(),
                            java.net.http.HttpResponse.BodyHandlers.ofString()).statusCode() == 200;
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    @Test
    void publicRoutesAnswerAndBlankFeaturesTurnedOff(@TempDir File dir) throws Exception {
        // The ender chest feature is off from the first start, and no player command turns it off.
        try (TestServer test = TestServer.start(dir, Map.of("features.enderchest", false))) {
            test.console("join Alex");
            test.console("as Alex winv enable");
            test.console("give Alex DIAMOND 3");
            TestServer.await("diamond", () -> body(test, "/api/player/Alex/inventory").contains("DIAMOND"));

            assertEquals(200, test.get("/api/v1/health").statusCode());
            assertTrue(body(test, "/api/settings").contains("\"enderchest\":false"));
            assertTrue(body(test, "/api/players?q=ale").contains("\"name\":\"Alex\""));
            assertTrue(body(test, "/api/v1/search?q=diamond").contains("\"playerName\":\"Alex\""));
            // A one-letter search is refused with 400; in the same way "bad%20name" decodes to a
            // name with a space and gets 400, where a valid unknown name gets 404.
            assertEquals(400, test.get("/api/search?q=d").statusCode());
            assertEquals(404, test.get("/api/player/Nobody").statusCode());
            assertEquals(400, test.get("/api/player/bad%20name").statusCode());
            assertEquals(403, test.get("/api/player/Alex/enderchest").statusCode());
            assertTrue(body(test, "/api/player/Alex/inventory").contains("\"enderChest\":[]"));

            var page = test.get("/");
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("<html"));
            // An unknown page path answers with a 302 redirect, not a 404.
            assertEquals(302, test.get("/no-such-page").statusCode());
        }
    }

    @Test
    void enablingAndSnapshotsFireEvents(@TempDir File dir) throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of())) {
            // Handlers run on server threads while the test thread reads the list through await,
            // so the list must be safe for concurrent use.
            List<Object> events = new CopyOnWriteArrayList<>();
            // Listeners are registered through onMainThread, whose task must return a value, hence
            // the return null.
            test.server.onMainThread(() -> {
                Bukkit.getPluginManager().registerEvents(new Listener() {
                    @EventHandler
                    public void onStatus(TalteVexStatusChangeEvent event) {
                        events.add(event.getChangeType());
                    }

                    @EventHandler
                    public void onData(PlayerDataUpdatedEvent event) {
                        // The status handler adds enum constants and the data handler adds the
                        // player name as a String, so one list holds both kinds and contains
                        // checks tell them apart by type.
                        events.add(event.getPlayerName());
                    }
                }, Bukkit.getPluginManager().getPlugin("TalteVex"));
                return null;
            });
            test.console("join Alex");
            test.console("as Alex winv enable");
            // The snapshot lands off the main thread; a disable before it would drop it.
            TestServer.await("data event", () -> events.contains("Alex"));
            test.console("as Alex winv disable");
            TestServer.await("events", () -> events.contains(TalteVexStatusChangeEvent.ChangeType.ENABLED)
                    && events.contains(TalteVexStatusChangeEvent.ChangeType.DISABLED));
            assertFalse(events.isEmpty());
        }
    }

    /**
     * Any failure, such as a refused connection during a restart, yields "", which makes contains
     * checks false.
     */
    static String body(TestServer test, String path) {
        try {
            return test.get(path).body();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns -1 on failure, so a polling comparison with 200, 403 or 404 fails and await retries.
     */
    static int status(TestServer test, String path) {
        try {
            return test.get(path).statusCode();
        } catch (Exception e) {
            return -1;
        }
    }
}
