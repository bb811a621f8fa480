/*
 * Runs end-to-end tests of the plug-in's web store through TestServer: linking a browser session
 * to an in-game player with a code and claim, buying and selling with Vault or PlayerPoints money,
 * building the catalog from categories.yml and items.yml, and choosing an economy. Most tests
 * start through the local start, which writes ITEMS as items.yml before the server runs, then link
 * a player to get the bearer token that trade, balance and session calls send. Results are checked
 * through the HTTP API and also on the server itself: inventories, the transaction log, files on
 * disk and the plug-in's managers reached through the PluginManager. Inventory edits and listener
 * registration run inside onMainThread.
 */
package com.taltevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltevex.core.LinkCodeManager;
import com.taltevex.events.StoreTransactionEvent;
import com.taltevex.stubs.StandInPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebStoreTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** items.yml of these tests; the categories come from store.yml (blocks, resources). */
    private static final String ITEMS = """
            items:
            - {material: IRON_INGOT, category: resources, buy_price: 10.0, sell_price: 4.0, stock: 20}
            - {material: GOLD_INGOT, category: resources, buy_price: 1.0, sell_price: 0.5, max_stack: 16, stock: 30}
            - {material: STRING, category: blocks, buy_price: 0.015, sell_price: 0.004}
            """;

    /**
     * Alex starts with 100. Buying 3 iron at 10.0 costs 30 (100 to 70) and lowers stock from 20 to
     * 17. Selling 2 at 4.0 pays 8 (70 to 78) and raises stock to 19.
     */
    @Test
    void linkedPlayerBuysAndSellsWithVaultMoney(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, "Vault")) {
            List<String> events = new CopyOnWriteArrayList<>();
            // Registers the listener through onMainThread; events then records each
            // StoreTransactionEvent in arrival order.
            test.server.onMainThread(() -> {
                Bukkit.getPluginManager().registerEvents(new Listener() {
                    @EventHandler
                    public void onTransaction(StoreTransactionEvent event) {
                        events.add(event.getType() + " " + event.getAmount() + " " + event.getMaterial());
                    }
                }, plugin());
                return null;
            });
            test.console("money Alex 100");
            test.console("join Alex");
            // With no token the buy is refused with 401 before any link exists.
            assertEquals(401, trade(test, null, "buy", "IRON_INGOT", 1).statusCode());
            String token = link(test, "Alex");
            Inventory inventory = test.server.getPlayerExact("Alex").getInventory();
            JsonNode session = json(test.get("/api/store/session", auth(token)));
            assertEquals("Alex", session.get("playerName").asText());
            assertEquals(100.0, session.get("balance").asDouble());

            JsonNode bought = json(trade(test, token, "buy", "IRON_INGOT", 3));
            assertEquals(70.0, bought.get("newBalance").asDouble(), bought.toString());
            assertEquals(3, count(inventory, Material.IRON_INGOT));
            assertEquals(17, stock(test, "IRON_INGOT"));

            JsonNode sold = json(trade(test, token, "sell", "IRON_INGOT", 2));
            assertEquals(78.0, sold.get("newBalance").asDouble(), sold.toString());
            assertEquals(1, count(inventory, Material.IRON_INGOT));
            assertEquals(19, stock(test, "IRON_INGOT"));

            // 8 × 10.0 = 80 exceeds the 78 balance, so the buy is refused and balance, inventory
            // and stock all stay as they were.
            HttpResponse<String> refused = trade(test, token, "buy", "IRON_INGOT", 8);
            assertEquals(400, refused.statusCode());
            assertTrue(refused.body().contains("Insufficient funds"), refused.body());
            assertEquals(78.0, balance(test, token).get("balance").asDouble());
            assertEquals(1, count(inventory, Material.IRON_INGOT));
            assertEquals(19, stock(test, "IRON_INGOT"));

            // The transaction log: memory, logs/store-transactions.log and storage.
            assertEquals(List.of("sell", "buy"), plugin().getTransactionLog().getRecent(5).stream().map(t -> t.type).toList());
            // The first log line is the buy: 3 at 10.0 is logged as 3xIRON_INGOT $30.00 with
            // status OK and the player name.
            List<String> lines = Files.readAllLines(new File(dir, "plugins/TalteVex/logs/store-transactions.log").toPath());
            assertTrue(lines.get(0).contains("OK Alex buy 3xIRON_INGOT $30.00"), lines.get(0));
            File stored = new File(dir, "plugins/TalteVex/transactions.json");
            // Polls for up to ten seconds until transactions.json holds a sell entry; read returns
            // an empty string while the file is missing or unreadable.
            TestServer.await("stored transactions", () -> stored.isFile() && read(stored).contains("\"sell\""));
            // Only the two successful trades fire events; the refused buy of 8 adds none.
            assertEquals(List.of("BUY 3 IRON_INGOT", "SELL 2 IRON_INGOT"), events);

            // After quitting, the session stays authenticated but offline and trades answer 400.
            // Only logout ends the session, after which trades answer 401.
            test.console("quit Alex");
            JsonNode offline = json(test.get("/api/store/session", auth(token)));
            assertTrue(offline.get("authenticated").asBoolean() && !offline.get("online").asBoolean());
            assertEquals(400, trade(test, token, "buy", "IRON_INGOT", 1).statusCode());
            test.post("/api/store/logout", "", auth(token));
            assertFalse(json(test.get("/api/store/session", auth(token))).get("authenticated").asBoolean());
            assertEquals(401, trade(test, token, "buy", "IRON_INGOT", 1).statusCode());
        }
    }

    /**
     * A code verifies only after it is confirmed in game, and only with its matching claim. The
     * first successful verify uses the code up.
     */
    @Test
    void wrongExpiredAndReusedLinkCodesAreRefused(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, "Vault")) {
            test.console("join Alex");
            JsonNode code = json(test.post("/api/store/link", ""));
            // Picks a six-digit code that cannot equal the issued one, so the in-game link must
            // fail.
            String wrong = code.get("code").asText().equals("000000") ? "000001" : "000000";
            assertTrue(said(test, "as Alex winv link " + wrong, "invalid or expired"));
            // Verifying before any in-game link does not succeed.
            assertFalse(verify(test, code, code.get("claim").asText()).get("verified").asBoolean());

            test.console("as Alex winv link " + code.get("code").asText());
            // A wrong claim does not use up the code: the right claim still verifies afterwards,
            // and only that success spends it.
            assertFalse(verify(test, code, "not-the-claim").get("verified").asBoolean());
            assertTrue(verify(test, code, code.get("claim").asText()).get("verified").asBoolean());
            assertFalse(verify(test, code, code.get("claim").asText()).get("verified").asBoolean());
            // Once verified, the code is gone, so linking it in game again is refused as well.
            assertTrue(said(test, "as Alex winv link " + code.get("code").asText(), "invalid or expired"));

            // A code older than five minutes.
            JsonNode old = json(test.post("/api/store/link", ""));
            // Ages a fresh code by reflection: it looks up the entry in LinkCodeManager's
            // pendingCodes map, keyed by the code string, and sets its createdAt six minutes back.
            // The test depends on those private field names.
            Field field = LinkCodeManager.class.getDeclaredField("pendingCodes");
            field.setAccessible(true);
            Object pending = ((Map<?, ?>) field.get(plugin().getLinkCodeManager())).get(old.get("code").asText());
            Field created = pending.getClass().getDeclaredField("createdAt");
            created.setAccessible(true);
            created.setLong(pending, System.currentTimeMillis() - 6 * 60 * 1000);
            // The aged code is refused both in game and by verify.
            assertTrue(said(test, "as Alex winv link " + old.get("code").asText(), "invalid or expired"));
            assertFalse(verify(test, old, old.get("claim").asText()).get("verified").asBoolean());
        }
    }

    /**
     * With no economy plug-in, the items endpoint answers 503, yet the first start still leaves
     * the store files on disk.
     */
    @Test
    void catalogComesFromTheStoreFilesOnlyWithAnEconomy(@TempDir File dir) throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of())) {
            assertEquals(503, test.get("/api/store/items").statusCode());
        }
        // The legacy categories and items of store.yml were moved to categories.yml and items.yml.
        File folder = new File(dir, "plugins/TalteVex");
        // After the first start, items.yml and categories.yml exist with their default content,
        // including a DIAMOND item and a Resources category.
        assertTrue(read(new File(folder, "items.yml")).contains("DIAMOND"));
        assertTrue(read(new File(folder, "categories.yml")).contains("Resources"));

        // Three categories are written but the response lists two; empty, which has no items, is
        // not among them. Gems (order 1) comes first, and the second category, which has no icon
        // in the file, reports CHEST.
        Files.writeString(new File(folder, "categories.yml").toPath(),
                "categories:\n  gems: {name: Gems, icon: EMERALD, order: 1}\n  wood: {name: Wood, order: 2}\n  empty: {order: 0}\n");
        Files.writeString(new File(folder, "items.yml").toPath(), "items:\n"
                + "- {material: OAK_LOG, category: wood, buy_price: 2.0, sell_price: 1.0}\n"
                + "- {material: EMERALD, category: gems, buy_price: 5.0, display_name: Green, stock: 4}\n");
        try (TestServer test = TestServer.start(dir, Map.of(), "Vault")) {
            JsonNode categories = json(test.get("/api/store/items")).get("categories");
            assertEquals(2, categories.size(), categories.toString());
            assertEquals("Gems", categories.get(0).get("name").asText());
            JsonNode emerald = categories.get(0).get("items").get(0);
            // display_name replaces the shown name, and stock 4 is reported as given.
            assertEquals("Green 4", emerald.get("name").asText() + " " + emerald.get("stock").asInt());
            assertEquals("CHEST", categories.get(1).get("icon").asText());

            // A hand edit of items.yml is read by `winv reload`.
            Files.writeString(new File(folder, "items.yml").toPath(),
                    "items:\n- {material: EMERALD, category: gems, buy_price: 7.5}\n");
            // Reload re-reads items.yml from disk, and the new price appears as buyPrice 7.5.
            test.console("winv reload");
            assertTrue(test.get("/api/store/items").body().contains("\"buyPrice\":7.5"));
        }
    }

    /**
     * Alex starts with 1000. The two gold buys cost 16 × 1.0 + 1 × 1.0 = 17, leaving 983 and gold
     * stock 30 − 17 = 13.
     */
    @Test
    void buyAndSellRules(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, "Vault")) {
            test.console("money Alex 1000");
            test.console("join Alex");
            String token = link(test, "Alex");
            StandInPlayer alex = test.server.getPlayerExact("Alex");

            // Amounts are clamped to the item's max stack, and to at least 1.
            assertTrue(json(trade(test, token, "buy", "GOLD_INGOT", 40)).get("message").asText().startsWith("Purchased 16x"));
            assertTrue(json(trade(test, token, "buy", "GOLD_INGOT", -3)).get("message").asText().startsWith("Purchased 1x"));
            assertEquals(13, stock(test, "GOLD_INGOT"));
            // 14 exceeds the 13 left, so the buy is refused and the available count is reported.
            assertTrue(trade(test, token, "buy", "GOLD_INGOT", 14).body().contains("Not enough stock! Available: 13"));

            // A sale takes at most what the player holds; nothing held is refused.
            assertTrue(trade(test, token, "sell", "IRON_INGOT", 1).body().contains("You don't have any Iron Ingot"));
            // Alex holds the 17 gold bought above, so asking to sell 100 sells 17 at 0.5: 983 +
            // 8.5 = 991.5, and stock returns to 13 + 17 = 30.
            JsonNode sold = json(trade(test, token, "sell", "GOLD_INGOT", 100));
            assertTrue(sold.get("message").asText().startsWith("Sold 17x"), sold.toString());
            assertEquals(991.5, sold.get("newBalance").asDouble());
            assertEquals(30, stock(test, "GOLD_INGOT"));

            // A full inventory sends the items to the ender chest; with both full the purchase is
            // rolled back: money refunded, stock untouched.
            fill(test, alex.getInventory(), 36);
            // With the first 36 slots filled, the 3 iron bought for 30 end up in the ender chest.
            assertTrue(json(trade(test, token, "buy", "IRON_INGOT", 3)).get("success").asBoolean());
            assertEquals(3, count(alex.getEnderChest(), Material.IRON_INGOT));
            // Filling 27 ender chest slots leaves no room for even 1 more iron.
            fill(test, alex.getEnderChest(), 27);
            HttpResponse<String> full = trade(test, token, "buy", "IRON_INGOT", 1);
            assertTrue(full.body().contains("inventory full"), full.body());
            // Balance stays at 991.5 − 30 = 961.5 and iron stock at 20 − 3 = 17, which shows the
            // failed buy was undone.
            assertEquals(961.5, balance(test, token).get("balance").asDouble());
            assertEquals(17, stock(test, "IRON_INGOT"));
        }
    }

    @Test
    void playerPointsRoundChargesUpAndPayoutsDown(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, "PlayerPoints")) {
            // Alex starts with 10 points, so the 2 taken for the string leave 8.
            test.console("points Alex 10");
            test.console("join Alex");
            String token = link(test, "Alex");
            // 0.015 at 100 points a unit is 1.5 points: 2 are taken.
            JsonNode bought = json(trade(test, token, "buy", "STRING", 1));
            assertEquals("8 Points", bought.get("formattedNewBalance").asText(), bought.toString());
            // 0.004 is 0.4 points: nothing to pay, so the sale is rolled back and the string given back.
            HttpResponse<String> sold = trade(test, token, "sell", "STRING", 1);
            assertTrue(sold.body().contains("Failed to deposit"), sold.body());
            // After the failed sale, the string bought earlier is back in the inventory and the
            // balance is still 8.
            assertEquals(1, count(test.server.getPlayerExact("Alex").getInventory(), Material.STRING));
            assertEquals("8 Points", balance(test, token).get("formatted").asText());
        }
    }

    /**
     * With both plug-ins present and the shipped config, Vault is active. Each case rewrites type
     * and order, then reloads. PLAYERPOINTS picks PlayerPoints even with Vault listed, AUTO
     * follows the order list, and VAULT picks Vault even with PlayerPoints listed.
     */
    @Test
    void economyIsChosenByTypeAndOrder(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, "Vault", "PlayerPoints")) {
            assertEquals("Vault", economy());
            String[][] cases = {{"PLAYERPOINTS", "Vault"}, {"AUTO", "PlayerPoints"}, {"VAULT", "PlayerPoints"}};
            String[] expected = {"PlayerPoints", "PlayerPoints", "Vault"};
            for (int i = 0; i < cases.length; i++) {
                test.setConfig(Map.of("store.economy.type", cases[i][0], "store.economy.order", List.of(cases[i][1])));
                test.console("winv reload");
                assertEquals(expected[i], economy(), String.join(",", cases[i]));
            }
        }
        // writeConfig rebuilds config.yml from the bundled defaults, so the earlier setConfig
        // edits do not carry over. Asking for VAULT with only PlayerPoints present leaves no
        // active provider, and the store answers 503.
        try (TestServer test = TestServer.start(dir, Map.of("store.economy.type", "VAULT"), "PlayerPoints")) {
            assertEquals(null, economy());
            assertEquals(503, test.get("/api/store/items").statusCode());
        }
    }

    /**
     * Writes ITEMS as items.yml before startup so each test sees exactly these three items. The
     * folder is created here because the config has not been written yet.
     */
    private static TestServer start(File dir, String... standIns) throws Exception {
        File folder = new File(dir, "plugins/TalteVex");
        folder.mkdirs();
        Files.writeString(new File(folder, "items.yml").toPath(), ITEMS);
        return TestServer.start(dir, Map.of(), standIns);
    }

    private static TalteVexPlugin plugin() {
        return (TalteVexPlugin) Bukkit.getPluginManager().getPlugin("TalteVex");
    }

    private static String economy() {
        var provider = plugin().getEconomyManager().getActiveProvider();
        // Gives null when no economy provider is active, as in the VAULT-without-Vault case.
        return provider == null ? null : provider.getName();
    }

    /** Links a web session to the on-line player as the page does; returns the token. */
    private static String link(TestServer test, String name) throws Exception {
        // Follows the page's flow: request a code and claim, confirm the code in game as the
        // player, then verify with both to get the bearer token.
        JsonNode code = json(test.post("/api/store/link", ""));
        test.console("as " + name + " winv link " + code.get("code").asText());
        return verify(test, code, code.get("claim").asText()).get("token").asText();
    }

    private static JsonNode verify(TestServer test, JsonNode code, String claim) throws Exception {
        return json(test.post("/api/store/verify", JSON.writeValueAsString(
                Map.of("code", code.get("code").asText(), "claim", claim))));
    }

    /** POST /api/store/buy or /sell. */
    private static HttpResponse<String> trade(TestServer test, String token, String kind, String material, int amount)
            throws Exception {
        // The JSON body is built by string concatenation, so material must need no escaping.
        // amount is sent as given, including zero or negative values, which buyAndSellRules relies
        // on.
        return test.post("/api/store/" + kind, "{\"material\":\"" + material + "\",\"amount\":" + amount + "}", auth(token));
    }

    private static String[] auth(String token) {
        // A null token sends no headers, for the unauthenticated cases.
        return token == null ? new String[0] : new String[]{"Authorization", "Bearer " + token};
    }

    /**
     * Reads stock from the public catalog by scanning every category; a material not found fails
     * the test.
     */
    private static int stock(TestServer test, String material) throws Exception {
        for (JsonNode category : json(test.get("/api/store/items")).get("categories")) {
            for (JsonNode item : category.get("items")) {
                if (item.get("material").asText().equals(material)) {
                    return item.get("stock").asInt();
                }
            }
        }
        throw new AssertionError(material + " not in the catalog");
    }

    /**
     * Sums amounts over all non-null slots, so stacks split across slots are counted together.
     */
    private static int count(Inventory inventory, Material material) {
        int count = 0;
        for (ItemStack stack : inventory.getContents()) {
            if (stack != null && stack.getType() == material) {
                count += stack.getAmount();
            }
        }
        return count;
    }

    /** Puts full stacks of dirt into the first slots of the inventory (on the main thread). */
    private static void fill(TestServer test, Inventory inventory, int slots) {
        // Runs the setItem calls through onMainThread, putting 64 dirt, a full stack, into each
        // slot from 0 up to slots − 1.
        test.server.onMainThread(() -> {
            for (int i = 0; i < slots; i++) {
                inventory.setItem(i, new ItemStack(Material.DIRT, 64));
            }
            return null;
        });
    }

    private static boolean said(TestServer test, String line, String text) {
        // Joins all returned output lines, so the text may appear in any of them.
        return String.join("\n", test.console(line)).contains(text);
    }

    private static JsonNode balance(TestServer test, String token) throws Exception {
        return json(test.get("/api/store/balance", auth(token)));
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (java.io.IOException e) {
            // An I/O failure yields an empty string, so read can be used inside await's
            // BooleanSupplier, which cannot throw checked exceptions.
            return "";
        }
    }
}
