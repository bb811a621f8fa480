/*
 * Runs the plug-in on a test server with chosen third-party plug-ins named at start, driving it
 * through console commands and its HTTP API. The item tests define custom items by console
 * command, register them in the shop through the admin API, link a store session to a joined
 * player, then buy and sell and read back what the player data records. Other tests read profile
 * fields fed by skin, Discord and mcMMO, the map URL chosen per map plug-in, and the Bedrock form
 * menus answered by console. Helpers at the end wrap login, linking, trading and parsing; several
 * turn failures into empty or sentinel results so await polls keep retrying.
 */
package com.taltevex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltevex.providers.ItemProvider;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Item, skin, Discord, skills, map and Bedrock plug-ins, through their stand-ins. */
class IntegrationPluginsTest {

    /**
     * One mapper parses every response body and writes the verify request in link.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The bedrock test expects skinTexture to be just the 64-character tail of this URL.
     */
    private static final String SKIN = "http://textures.minecraft.net/texture/" + "ab".repeat(32);

    @Test
    void itemsAdderItemIsListedBoughtSoldRecordedAndTextured(@TempDir File dir) throws Exception {
        // These bytes are written as the item's texture file and must come back unchanged from
        // /api/texture.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 7};
        // The folder path carries the namespace gems and the file name ruby, matching the id
        // gems:ruby.
        File texture = new File(dir, "plugins/ItemsAdder/contents/gems/resourcepack/gems/textures/items/ruby.png");
        texture.getParentFile().mkdirs();
        Files.write(texture.toPath(), png);
        try (TestServer test = start(dir, "Vault", "ItemsAdder")) {
            // Defines gems:ruby on an EMERALD base with the display name Ruby; the listing then
            // reports type null.
            test.console("iaitem gems:ruby EMERALD Ruby");
            String admin = adminToken(test);
            assertEquals("[{\"name\":\"Ruby\",\"id\":\"gems:ruby\",\"type\":null}]", providerItems(test, admin, "ITEMSADDER"));
            // addItem swaps the single quotes for double quotes before posting.
            addItem(test, admin, "{'material':'gems:ruby','category':'resources','provider':'ITEMSADDER','buyPrice':10,'sellPrice':4}");

            test.console("money Alex 100");
            test.console("join Alex");
            test.console("as Alex winv enable");
            String token = link(test, "Alex");
            // The request names the item in upper case while it was registered as gems:ruby, and
            // the buy is still expected to succeed.
            assertTrue(json(trade(test, token, "buy", "GEMS:RUBY", 3)).get("success").asBoolean());
            test.console("give Alex EMERALD 1");
            // Polls until the player data shows the ruby under its id, not EMERALD, followed by
            // the plain emerald.
            TestServer.await("player data", () -> inventory(test, "Alex").equals(List.of("gems:ruby 3", "EMERALD 1")));
            // The rubies are sold, not the plain emerald.
            assertEquals(82.0, json(trade(test, token, "sell", "GEMS:RUBY", 5)).get("newBalance").asDouble());
            // Slot 1 must still hold the single emerald without item meta.
            ItemStack left = test.server.getPlayerExact("Alex").getInventory().getItem(1);
            assertTrue(left != null && !left.hasItemMeta() && left.getAmount() == 1, String.valueOf(left));
            assertArrayEquals(png, bytes(test, "/api/texture/gems:ruby"));
        }
    }

    @Test
    void mmoItemsOraxenAndNexoItemsAreListedAndBought(@TempDir File dir) throws Exception {
        try (TestServer test = start(dir, "Vault", "MMOItems", "Oraxen", "Nexo")) {
            test.console("mmoitem sword cutlass IRON_SWORD");
            test.console("oraxenitem amethyst_blade DIAMOND_SWORD");
            test.console("nexoitem mythril-ingot IRON_INGOT Mythril");
            String admin = adminToken(test);
            // MMOItems items are listed with a name from type and id, the id in upper case and the
            // type filled in.
            assertEquals("[{\"name\":\"Sword CUTLASS\",\"id\":\"CUTLASS\",\"type\":\"SWORD\"}]", providerItems(test, admin, "MMOITEMS"));
            assertEquals("[{\"name\":\"Amethyst Blade\",\"id\":\"amethyst_blade\",\"type\":null}]", providerItems(test, admin, "ORAXEN"));
            assertEquals("[{\"name\":\"Mythril Ingot\",\"id\":\"mythril-ingot\",\"type\":null}]", providerItems(test, admin, "NEXO"));
            // The MMOItems entry needs mmoType and mmoId; the Nexo entry takes its id from mmoId
            // while its material differs, and the Oraxen entry uses its material as the id.
            addItem(test, admin, "{'material':'cutlass','category':'resources','provider':'MMOITEMS','mmoType':'sword','mmoId':'cutlass','buyPrice':5}");
            addItem(test, admin, "{'material':'amethyst_blade','category':'resources','provider':'ORAXEN','buyPrice':5}");
            addItem(test, admin, "{'material':'mythril','category':'resources','provider':'NEXO','mmoId':'mythril-ingot','buyPrice':5}");
            test.console("money Alex 100");
            test.console("join Alex");
            test.console("as Alex winv enable");
            String token = link(test, "Alex");
            for (String item : List.of("CUTLASS", "AMETHYST_BLADE", "MYTHRIL")) {
                assertTrue(json(trade(test, token, "buy", item, 1)).get("success").asBoolean(), item);
            }
            // MMOItems ids are recorded as type:id; the others as their material.
            test.console("give Alex DIRT 1");
            // The expected list is in slot order, with the dirt given after the purchases last.
            TestServer.await("items in the player data", () -> inventory(test, "Alex")
                    .equals(List.of("sword:cutlass 1", "DIAMOND_SWORD 1", "IRON_INGOT 1", "DIRT 1")));
        }
    }

    @Test
    void providerAbsentOrItemUnknown(@TempDir File dir) throws Exception {
        // items.yml is written before the first start so both runs load the same two ITEMSADDER
        // entries, in the file's snake_case keys.
        new File(dir, "plugins/TalteVex").mkdirs();
        Files.writeString(new File(dir, "plugins/TalteVex/items.yml").toPath(), "items:\n"
                + "- {material: RUBY, category: resources, provider: ITEMSADDER, mmo_id: 'gems:ruby', buy_price: 1.0}\n"
                + "- {material: TOPAZ, category: resources, provider: ITEMSADDER, mmo_id: 'gems:topaz', buy_price: 1.0}\n");
        // Without ItemsAdder the provider listing answers 404 and a buy of its item reports the
        // provider unavailable.
        try (TestServer test = start(dir, "Vault")) {
            assertEquals(404, test.get("/api/admin/provider/items?provider=ITEMSADDER", "X-Admin-Token", adminToken(test)).statusCode());
            test.console("money Alex 10");
            test.console("join Alex");
            assertTrue(trade(test, link(test, "Alex"), "buy", "RUBY", 1).body().contains("Provider unavailable"));
        }
        // Second run in the same folder: ItemsAdder is present but only gems:ruby is defined, so
        // TOPAZ cannot be created.
        try (TestServer test = start(dir, "Vault", "ItemsAdder")) {
            test.console("iaitem gems:ruby EMERALD");
            ItemProvider provider = plugin().getItemProvider("ITEMSADDER");
            // "itemsadder:" is dropped from an id ItemsAdder does not know.
            ItemStack ruby = test.server.onMainThread(() -> provider.createItem("ItemsAdder:ruby", null, 2));
            assertEquals("EMERALD 2", ruby.getType() + " " + ruby.getAmount());
            String admin = adminToken(test);
            // opal is unknown to ItemsAdder; the admin listing shows it with a BARRIER icon.
            addItem(test, admin, "{'material':'opal','category':'resources','provider':'ITEMSADDER','mmoId':'gems:opal','buyPrice':1}");
            assertTrue(test.get("/api/admin/items", "X-Admin-Token", admin).body().contains("\"icon\":\"BARRIER\""));
            test.console("money Alex 10");
            test.console("join Alex");
            String token = link(test, "Alex");
            assertTrue(trade(test, token, "buy", "TOPAZ", 1).body().contains("Failed to create item"));
            assertTrue(json(trade(test, token, "buy", "RUBY", 1)).get("success").asBoolean());
        }
    }

    @Test
    void skinDiscordAndMcMmoReachTheProfileAndTheSkillsBoard(@TempDir File dir) throws Exception {
        // Started without an admin password, since this test uses only public endpoints.
        try (TestServer test = TestServer.start(dir, Map.of(), "SkinsRestorer", "DiscordSRV", "mcMMO")) {
            test.console("skin Alex " + SKIN);
            test.console("discord link Alex 80351110224678912 https://cdn.example/a.png");
            // Bea is linked without an avatar and Cid not at all, to cover missing fields.
            test.console("discord link Bea 80351110224678913");
            test.console("mmoedit Alex mining 12");
            test.console("mmoedit Alex swords 30");
            for (String name : List.of("Alex", "Bea", "Cid")) {
                test.console("join " + name);
                test.console("as " + name + " winv enable");
                // Each player's profile is polled until it answers 200.
                TestServer.await(name + " shown", () -> status(test, "/api/player/" + name) == 200);
            }
            JsonNode alex = json(test.get("/api/player/Alex"));
            assertEquals("80351110224678912 https://cdn.example/a.png " + SKIN, alex.get("discordId").asText() + " "
                    + alex.get("avatarUrl").asText() + " " + alex.get("skinUrl").asText());
            JsonNode bea = json(test.get("/api/player/Bea"));
            JsonNode cid = json(test.get("/api/player/Cid"));
            // avatarUrl, skinUrl and Cid's discordId are taken without asText, so a JSON null or
            // an absent field prints as null.
            assertEquals("80351110224678913 null null null", bea.get("discordId").asText() + " " + bea.get("avatarUrl")
                    + " " + bea.get("skinUrl") + " " + cid.get("discordId"));

            JsonNode data = json(test.get("/api/player/Alex/inventory"));
            // 42 is the sum of mining 12 and swords 30.
            assertEquals(42, data.get("mcmmoPowerLevel").asInt());
            assertEquals(12, data.get("mcmmoSkills").get("MINING").asInt());
            // A skill never edited is still reported, as 0.
            assertEquals(0, data.get("mcmmoSkills").get("AXES").asInt());
            plugin().getLeaderboardManager().invalidate();
            // After the invalidate, polls until the mcmmo board holds only Alex with 42, as Bea
            // and Cid have no levels.
            TestServer.await("mcmmo board", () -> plugin().getLeaderboardManager().getBoardById("mcmmo").entries().stream()
                    .map(e -> e.name() + " " + e.value()).toList().equals(List.of("Alex 42")));
        }
    }

    @Test
    void mapPluginsAreFoundByName(@TempDir File dir) throws Exception {
        // Each row gives the plug-in's name, the provider string expected back and the port
        // expected in its URL.
        String[][] maps = {{"BlueMap", "BlueMap", "8100"}, {"Pl3xMap", "Pl3xMap", "8080"}, {"squaremap", "Squaremap", "8080"}};
        for (String[] map : maps) {
            // A subfolder per map plug-in keeps each run's data apart.
            try (TestServer test = TestServer.start(new File(dir, map[0]), Map.of(), map[0])) {
                assertEquals("{\"enabled\":true,\"url\":\"http://127.0.0.1:" + map[2] + "\",\"provider\":\"" + map[1] + "\"}",
                        test.get("/api/map").body());
            }
        }
    }

    @Test
    void bedrockPlayersWinvFormTogglesTheEnderChest(@TempDir File dir) throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of(), "floodgate")) {
            test.console("bedrock Steve 2535416409191234 " + SKIN);
            test.console("join Steve");
            // said sends a console line and searches the output lines that command produced.
            assertTrue(said(test, "as Steve winv", "[0] Show everything"));
            // Answering button 0 makes everything visible, so the ender chest endpoint turns to
            // 200.
            test.console("form Steve 0");
            TestServer.await("visible", () -> status(test, "/api/player/Steve/enderchest") == 200);
            assertTrue(said(test, "as Steve winv", "[1] Choose what is shown"));
            assertTrue(said(test, "form Steve 1", "toggle:Ender chest:on"));
            test.console("form Steve toggles t,f,t,t");
            // After the toggle answer the ender chest is hidden and its endpoint answers 403.
            TestServer.await("ender chest hidden", () -> status(test, "/api/player/Steve/enderchest") == 403);
            JsonNode data = json(test.get("/api/player/Steve/inventory"));
            assertEquals("true " + "ab".repeat(32), data.get("bedrock") + " " + data.get("skinTexture").asText());
        }
    }

    @Test
    void formAnswersAndTheGeyserSkinMiss(@TempDir File dir) throws Exception {
        // The Geyser skin service (https) is sent to a closed local port.
        String oldHost = System.setProperty("https.proxyHost", "127.0.0.1");
        String oldPort = System.setProperty("https.proxyPort", String.valueOf(TestServer.freePort()));
        try (TestServer test = TestServer.start(dir, Map.of(), "floodgate")) {
            test.console("bedrock Bob 2535400000000001");
            test.console("join Bob");
            test.console("join Java");
            assertTrue(said(test, "as Java winv", "?player=Java"));
            test.console("as Bob winv enable");
            TestServer.await("Bob's data", () -> status(test, "/api/player/Bob/inventory") == 200);
            long started = System.currentTimeMillis();
            JsonNode bob = json(test.get("/api/player/Bob"));
            // The skin lookup through the closed port must fail within five seconds and leave
            // skinUrl null.
            assertTrue(System.currentTimeMillis() - started < 5000, "a miss must be quick");
            assertEquals("true null", bob.get("bedrock") + " " + bob.get("skinUrl"));

            // Store link: only six digits run `winv link`.
            JsonNode code = json(test.post("/api/store/link", ""));
            // A five-digit answer closes the form, as the repeated answer's "no form open" shows,
            // so the menu is reopened before the real code is sent.
            test.console("as Bob winv");
            assertTrue(said(test, "form Bob 2", "input:Six-digit code"));
            test.console("form Bob input 12345");
            assertTrue(said(test, "form Bob input 12345", "no form open"));
            test.console("as Bob winv");
            test.console("form Bob 2");
            test.console("form Bob input " + code.get("code").asText());
            TestServer.await("linked", () -> String.join("\n", test.server.getOutput()).contains("Account linked: Bob"));
            // The valid code must not produce any message containing "invalid" for Bob.
            assertFalse(String.join("\n", test.server.getPlayerExact("Bob").getMessages()).contains("invalid"));

            // Leaderboards: a board and back; a wrong answer keeps the form open.
            test.console("as Bob winv");
            assertTrue(said(test, "form Bob 3", "[0] Playtime"));
            // 9 is not a button; the reply asks for a button and the same form stays open.
            assertTrue(said(test, "form Bob 9", "Answer with a button"));
            // Choosing the first board shows Back as button 0, which leads back to the board list.
            assertTrue(said(test, "form Bob 0", "[0] Back"));
            assertTrue(said(test, "form Bob 0", "[0] Playtime"));

            // Hide everything, and with the mode not OPTIONAL no toggles are offered.
            test.console("as Bob winv");
            // Bob's data is visible since the enable earlier, so button 0 here hides everything
            // and the next menu offers "Show everything".
            test.console("form Bob 0");
            TestServer.await("hidden", () -> said(test, "as Bob winv", "[0] Show everything"));
            // With FORCE_ENABLED the first button becomes the store link, as no visibility choices
            // are offered.
            test.setConfig(Map.of("visibility.mode", "FORCE_ENABLED"));
            test.console("winv reload");
            assertTrue(said(test, "as Bob winv", "[0] Link web store"));
        } finally {
            // Restored whether or not the test passed, since the proxy properties are JVM-wide.
            restore("https.proxyHost", oldHost);
            restore("https.proxyPort", oldPort);
        }
    }

    // ---- helpers ----

    private static TestServer start(File dir, String... standIns) throws Exception {
        // The fixed admin password is what adminToken logs in with.
        return TestServer.start(dir, Map.of("admin.password", "pw"), standIns);
    }

    private static TalteVexPlugin plugin() {
        return (TalteVexPlugin) Bukkit.getPluginManager().getPlugin("TalteVex");
    }

    private static String adminToken(TestServer test) throws Exception {
        // Logs in through the admin API and returns the token for the X-Admin-Token header.
        return json(test.post("/api/admin/login", "{\"password\":\"pw\"}")).get("token").asText();
    }

    private static String providerItems(TestServer test, String admin, String provider) throws Exception {
        // Returns the items array as compact JSON so tests can compare it as a string.
        return json(test.get("/api/admin/provider/items?provider=" + provider, "X-Admin-Token", admin)).get("items").toString();
    }

    private static void addItem(TestServer test, String admin, String item) throws Exception {
        // Fails with the item text as the message unless the admin API answers 200.
        assertEquals(200, test.post("/api/admin/items", item.replace('\'', '"'), "X-Admin-Token", admin).statusCode(), item);
    }

    /** Links a web store session to the on-line player; returns the token. */
    private static String link(TestServer test, String name) throws Exception {
        // Gets a code and claim, lets the player run winv link with the code, then trades code and
        // claim for a bearer token.
        JsonNode code = json(test.post("/api/store/link", ""));
        test.console("as " + name + " winv link " + code.get("code").asText());
        return json(test.post("/api/store/verify", JSON.writeValueAsString(
                Map.of("code", code.get("code").asText(), "claim", code.get("claim").asText())))).get("token").asText();
    }

    private static HttpResponse<String> trade(TestServer test, String token, String kind, String material, int amount)
            throws Exception {
        // kind is buy or sell; the token goes in the Authorization header.
        return test.post("/api/store/" + kind, "{\"material\":\"" + material + "\",\"amount\":" + amount + "}",
                "Authorization", "Bearer " + token);
    }

    /** The player data's inventory as "material amount" per filled slot. */
    private static List<String> inventory(TestServer test, String name) {
        try {
            // Empty slots come back as JSON null and are skipped; any failure gives an empty list
            // so polling continues.
            return java.util.stream.StreamSupport.stream(json(test.get("/api/player/" + name + "/inventory")).get("inventory").spliterator(), false)
                    .filter(item -> !item.isNull()).map(item -> item.get("material").asText() + " " + item.get("amount").asInt()).toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    private static int status(TestServer test, String path) {
        try {
            return test.get(path).statusCode();
        } catch (Exception e) {
            // -1 marks a failed request so a status poll just keeps waiting.
            return -1;
        }
    }

    private static byte[] bytes(TestServer test, String path) throws Exception {
        // A separate client fetches raw bytes, for the texture comparison.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + test.port + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    private static boolean said(TestServer test, String line, String text) {
        return String.join("\n", test.console(line)).contains(text);
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }

    private static void restore(String key, String value) {
        // A property absent before the test is cleared rather than set.
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }
}
