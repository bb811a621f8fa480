/*
 * Tests of leaderboards, texture serving, map links, the websocket live feed and the service API
 * offered to other plug-ins. Most tests run a full TestServer, but one tests LeaderboardManager
 * directly against an in-memory DataSource built over a mutable list. The proxy helper builds
 * java.lang.reflect.Proxy implementations from a function of method name and arguments. It is used
 * for Jetty websocket sessions, a permission hook, an economy provider and a storage provider. The
 * live-feed test chains several proxies, so the handler code that reaches the upgrade request's
 * attributes ends up at a plain map. The last test compiles the README's example plug-in into
 * plugins/ before the server starts, so the server loads it like any other jar.
 */
package com.taltevex;

import static com.taltevex.InventoryViewerTest.body;
import static com.taltevex.InventoryViewerTest.status;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltevex.api.TalteVexApi;
import com.taltevex.core.LeaderboardManager;
import com.taltevex.data.DataManager;
import com.taltevex.data.InventoryData;
import com.taltevex.economy.EconomyProvider;
import com.taltevex.hooks.PermissionHook;
import com.taltevex.storage.Storage;
import com.taltevex.storage.StorageProvider;
import io.javalin.websocket.WsConfig;
import io.javalin.websocket.WsMessageContext;
import io.javalin.websocket.WsMessageHandler;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.plugin.Plugin;
import org.eclipse.jetty.websocket.api.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeaderboardsAndApiTest {

    /**
     * One shared Jackson mapper reads every API response into a JsonNode tree.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void leaderboardsRankPlayersWhoPlayedAndFollowTheConfig(@TempDir File dir) throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of())) {
            console(test, "join Alex", "as Alex winv enable");
            // Alex gets a head start of at least 20 PLAY_ONE_MINUTE ticks before Bob joins, so
            // Alex's playtime ends up higher and the playtime ranking is fixed.
            TestServer.await("Alex played", () -> played(test, "Alex") >= 20);
            console(test, "join Bob", "as Bob winv enable");
            TestServer.await("Bob played", () -> played(test, "Bob") > 0);
            console(test, "xp Alex 12", "xp Bob 30", "stat Bob MOB_KILLS 7", "quit Alex", "quit Bob");
            // Splitting on the offline marker gives 3 pieces exactly when it appears twice, once
            // for each player.
            TestServer.await("both offline", () -> body(test, "/api/players").split("\"online\":false").length == 3);
            assertEquals("[1 Alex, 2 Bob]", ranks(test, "playtime"));
            assertEquals("[1 Bob, 2 Alex]", ranks(test, "level"));
            // Only Bob has a MOB_KILLS value, and Alex is not listed with zero.
            assertEquals("[1 Bob]", ranks(test, "mob_kills"));

            // "Play-Time" and "playtime" both come out as the id playtime, which is listed only
            // once, and size 1 cuts each board to its top entry.
            test.setConfig(Map.of("leaderboards.categories", List.of("jumps", "Play-Time", "playtime"), "leaderboards.size", 1));
            test.console("winv reload");
            assertEquals(List.of("jumps", "playtime"), JSON.readTree(body(test, "/api/leaderboards")).get("boards").findValuesAsText("id"));
            assertEquals("[1 Alex]", ranks(test, "playtime"));
            assertTrue(body(test, "/").contains("<script src=\"leaderboards.js\">"));
            assertTrue(body(test, "/leaderboards.js").contains("api/leaderboards"));

            test.setConfig(Map.of("leaderboards.enabled", false));
            test.console("winv reload");
            // With leaderboards disabled, the whole route is gone after the reload and answers
            // 404.
            assertEquals(404, test.get("/api/leaderboards").statusCode());
        }
    }

    private static void console(TestServer test, String... lines) {
        for (String line : lines) {
            test.console(line);
        }
    }

    private static int played(TestServer test, String name) {
        // Reads the statistic from the server's player object, not through the web API.
        return test.server.getPlayerExact(name).getStatistic(Statistic.PLAY_ONE_MINUTE);
    }

    /**
     * Renders each entry of the board with the given id as "rank name"; rank is printed from the
     * JsonNode as a bare number, so the result looks like "[1 Alex, 2 Bob]".
     */
    private static String ranks(TestServer test, String id) throws Exception {
        List<String> ranks = new ArrayList<>();
        for (JsonNode board : JSON.readTree(body(test, "/api/leaderboards")).get("boards")) {
            if (board.get("id").asText().equals(id)) {
                board.get("entries").forEach(e -> ranks.add(e.get("rank") + " " + e.get("name").asText()));
            }
        }
        return ranks.toString();
    }

    @Test
    void leaderboardRulesOrderTiesSharingCustomBoardsCacheAndFormat() {
        // A mutable list, so a player can be added later to show that the built boards stay cached
        // until invalidate.
        List<InventoryData> players = new ArrayList<>(List.of(player("Ann", 90, 0), player("bob", 70, 4),
                player("Cid", 70, 0), player("Dee", 50, 9), player("Eve", 0, 0)));
        LeaderboardManager boards = new LeaderboardManager(new LeaderboardManager.DataSource() {
            public Iterable<InventoryData> players() {
                return players;
            }

            public boolean sharesStatistics(InventoryData player) {
                return !player.getPlayerName().equals("Dee");
            }

            public boolean skillsEnabled() {
                return false;
            }

            // The custom metric "deaths" has the same id as a built-in one; the checks below
            // expect the built-in board, whose label is null, to win.
            public List<LeaderboardManager.Metric> customMetrics() {
                return List.of(new LeaderboardManager.Metric("gems", "count", "Gems"),
                        new LeaderboardManager.Metric("deaths", "count", "Not the built-in"));
            }
        }, LeaderboardManager.parseCategories(List.of(" Deaths ", "level", "mcmmo", "nope")), 3, 30);

        var built = boards.getBoards();
        assertEquals(List.of("deaths", "level", "gems"), List.copyOf(built.keySet()));
        // bob and Cid tie at 70 and both get rank 2; Dee, with 50, is the fourth in value and
        // falls outside the size of 3.
        assertEquals("[1 Ann 90, 2 bob 70, 2 Cid 70]", entries(built.get("deaths")));
        assertEquals(null, built.get("deaths").label());
        // Players whose level is 0 are left off the level board.
        assertEquals("[1 Dee 9, 2 bob 4]", entries(built.get("level")));
        // Board ids match regardless of case. Only Cid has a gems value; the others have null
        // custom statistics and do not appear.
        assertEquals("[1 Cid 7]", entries(boards.getBoardById("GEMS")));

        players.add(player("Fay", 100, 0));
        // getBoards returns the same map object even after the list has changed, until invalidate
        // forces a rebuild.
        assertSame(built, boards.getBoards());
        boards.invalidate();
        assertEquals("[1 Fay 100, 2 Ann 90, 3 bob 70]", entries(boards.getBoardById("deaths")));
        // When no name is valid, parseCategories falls back to every Category value.
        assertEquals(List.of(LeaderboardManager.Category.values()), LeaderboardManager.parseCategories(List.of("nope")));

        // Ticks are divided by 20 to get seconds: 90000 ticks make 4500 s, or 75 minutes, shown as
        // "1h 15m", and 24000 ticks make 1200 s, shown as "20m". Centimetres become metres: 250000
        // cm is 2500 m, shown as "2.5 km", and 45000 cm is "450 m". Counts get comma grouping.
        assertEquals("1h 15m", LeaderboardManager.formatValue("ticks", 90000));
        assertEquals("20m", LeaderboardManager.formatValue("ticks", 24000));
        assertEquals("2.5 km", LeaderboardManager.formatValue("cm", 250000));
        assertEquals("450 m", LeaderboardManager.formatValue("cm", 45000));
        assertEquals("1,234,567", LeaderboardManager.formatValue("count", 1234567));
    }

    private static InventoryData player(String name, int deaths, int level) {
        InventoryData data = new InventoryData();
        data.setPlayerName(name);
        data.setPlayerUuid(UUID.nameUUIDFromBytes(name.getBytes()).toString());
        data.setStatistics(Map.of("deaths", deaths));
        data.setLevel(level);
        data.setCustomStatistics(name.equals("Cid") ? Map.of("gems", 7L) : null);
        return data;
    }

    private static String entries(LeaderboardManager.Leaderboard board) {
        return board.entries().stream().map(e -> e.rank() + " " + e.name() + " " + e.value()).toList().toString();
    }

    @Test
    void texturesComeFromLocalFilesAndTheCacheElseThePlaceholderWithoutNetwork(@TempDir File dir) throws Exception {
        // The texture hosts are https URLs: this sends them to a closed local port, so nothing leaves the machine.
        String oldHost = System.setProperty("https.proxyHost", "127.0.0.1");
        // A free port has no listener, so any attempt to fetch a texture remotely fails at once
        // through the proxy.
        String oldPort = System.setProperty("https.proxyPort", String.valueOf(TestServer.freePort()));
        File folder = new File(dir, "plugins/TalteVex");
        // Each file is 12 bytes: the PNG signature plus a last byte that differs per file, so the
        // response bytes show which source was served.
        byte[] emerald = png(folder, "textures/emerald.png", 1);
        byte[] ruby = png(folder, "textures/custom/ruby.png", 2);
        byte[] gold = png(folder, "cache/textures/gold_ingot.png", 3);
        // The config maps the custom model key diamond_sword_1001 to ruby.png, which lives under
        // textures/custom.
        try (TestServer test = TestServer.start(dir, Map.of("textures.custom-models.diamond_sword_1001", "ruby.png"))) {
            long started = System.currentTimeMillis();
            HttpResponse<byte[]> miss = texture(test, "DIAMOND");
            // DIAMOND has no local or cached file, so the reply must be the placeholder: quick, a
            // PNG by its first four bytes, and cacheable for an hour.
            assertTrue(System.currentTimeMillis() - started < 5000, "a miss must be quick");
            assertEquals(200, miss.statusCode());
            assertEquals("public, max-age=3600", miss.headers().firstValue("Cache-Control").orElse(""));
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(miss.body(), 4));

            // Sources in turn: textures/ for EMERALD, the configured custom model, a custom key
            // with no mapping answering with the same bytes as its base emerald, cache/textures
            // for gold_ingot, and a name containing ".." refused with 400.
            assertArrayEquals(emerald, texture(test, "EMERALD").body());
            assertArrayEquals(ruby, texture(test, "custom/diamond_sword_1001").body());
            assertArrayEquals(emerald, texture(test, "custom/emerald_7").body());
            assertArrayEquals(gold, texture(test, "gold_ingot").body());
            assertEquals(400, texture(test, "bad..name").statusCode());
        } finally {
            // Restores the proxy properties, clearing any that were unset before, so the rest of
            // the JVM connects directly again.
            restore("https.proxyHost", oldHost);
            restore("https.proxyPort", oldPort);
        }
    }

    private static byte[] png(File folder, String path, int colour) throws Exception {
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, (byte) colour};
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    private static HttpResponse<byte[]> texture(TestServer test, String key) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + test.port + "/api/texture/" + key)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    void mapComesFromDynmapOrTheConfiguredUrl(@TempDir File dir) throws Exception {
        // A separate folder with no map plug-in: "auto" still reports maps as enabled, but with a
        // null url and provider.
        try (TestServer test = TestServer.start(new File(dir, "none"), Map.of("maps.url", "auto"))) {
            // "auto" with no map plug-in: maps are on, but there is no map.
            assertEquals("{\"enabled\":true,\"url\":null,\"provider\":null}", body(test, "/api/map"));
        }
        // With "dynmap" passed to start, the player JSON carries a dynmapUrl query for the
        // player's position, and /api/map names Dynmap and its address.
        try (TestServer test = TestServer.start(dir, Map.of(), "dynmap")) {
            console(test, "join Alex", "as Alex winv enable");
            TestServer.await("map link", () -> body(test, "/api/player/Alex/inventory")
                    .contains("\"dynmapUrl\":\"?worldname=world&mapname=flat&zoom=4&x=0&y=64&z=0\""));
            assertEquals("{\"enabled\":true,\"url\":\"http://127.0.0.1:8123\",\"provider\":\"Dynmap\"}", body(test, "/api/map"));

            // An explicit maps.url replaces the detected address after a reload.
            test.setConfig(Map.of("maps.url", "http://localhost:8100/world"));
            test.console("winv reload");
            assertTrue(body(test, "/api/map").contains("\"url\":\"http://localhost:8100/world\""));

            test.setConfig(Map.of("maps.enabled", false));
            test.console("winv reload");
            // The route goes away only after the reload, so the test polls until it answers 404.
            TestServer.await("map route gone", () -> status(test, "/api/map") == 404);
        }
    }

    @Test
    void liveFeedIsRefusedByTheLicenceCheckAndHandlesMessagesBehindIt(@TempDir File dir) throws Exception {
        try (TestServer test = TestServer.start(dir, Map.of())) {
            console(test, "join Alex", "as Alex winv enable");
            List<String> refused = new CopyOnWriteArrayList<>();
            CompletableFuture<Integer> closeCode = new CompletableFuture<>();
            // onText asks for the next message after each frame, so the refusal text and the close
            // both reach the listener; onClose completes the future with the close code.
            HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + test.port + "/ws/inventory/Alex"),
                    new WebSocket.Listener() {
                        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                            refused.add(data.toString());
                            socket.request(1);
                            return null;
                        }

                        public CompletionStage<?> onClose(WebSocket socket, int code, String reason) {
                            closeCode.complete(code);
                            return null;
                        }
                    }).join();
            assertEquals(4003, closeCode.get(10, TimeUnit.SECONDS));
            assertTrue(refused.toString().contains("Live updates are not available on this server"));

            // Behind the check, which stays closed: the running feed's message handling, on sessions of the test's own.
            TalteVexPlugin plugin = (TalteVexPlugin) Bukkit.getPluginManager().getPlugin("TalteVex");
            // The check stays closed, so everything that follows calls the message handler
            // directly and never goes through a real connection.
            assertFalse(plugin.getTaskManager().isPremium());
            // registerHandlers is given a WsConfig that only records the onMessage handler; a
            // one-element array lets the anonymous class hand it back.
            WsMessageHandler[] handler = new WsMessageHandler[1];
            plugin.getWebServer().getInventoryWebSocket().registerHandlers(new WsConfig() {
                @Override
                public void onMessage(WsMessageHandler messageHandler) {
                    handler[0] = messageHandler;
                }
            });
            List<String> watcher = new CopyOnWriteArrayList<>();
            List<String> other = new CopyOnWriteArrayList<>();
            // The two frame lists are keys by identity: two empty CopyOnWriteArrayLists are equal
            // and have the same hash, so a HashMap would merge them into one key.
            Map<List<String>, Session> sessions = new IdentityHashMap<>(Map.of(watcher, session(watcher)));
            sessions.put(other, session(other));
            // Delivers the text as a message from that list's session and returns the last frame
            // sent back to it, or "" if none has been sent.
            BiFunction<List<String>, String, String> send = (frames, text) -> {
                try {
                    handler[0].handleMessage(new WsMessageContext("id", sessions.get(frames), text));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return frames.isEmpty() ? "" : frames.get(frames.size() - 1);
            };
            assertTrue(send.apply(watcher, "{\"type\":\"ping\"}").contains("\"type\":\"pong\""));
            assertTrue(send.apply(watcher, "{\"type\":\"subscribe\",\"player\":\"Alex\"}").contains("\"type\":\"inventory_update\",\"player\":\"Alex\""));
            // other subscribes as "alex" and unsubscribes as "ALEX"; names match regardless of
            // case, so other must get no update frames for Alex afterwards.
            send.apply(other, "{\"type\":\"subscribe\",\"player\":\"alex\"}");
            send.apply(other, "{\"type\":\"unsubscribe\",\"player\":\"ALEX\"}");
            int otherFrames = other.size();

            test.console("give Alex DIAMOND 4");
            TestServer.await("update pushed", () -> watcher.stream().anyMatch(f -> f.contains("\"material\":\"DIAMOND\"")));
            test.console("as Alex winv disable");
            TestServer.await("disable pushed", () -> watcher.stream().anyMatch(f -> f.contains("\"type\":\"player_disabled\",\"player\":\"Alex\"")));
            // The count saved before the give and the disable must not have grown.
            assertEquals(otherFrames, other.size());

            assertTrue(send.apply(other, "{oops").contains("Invalid message format"));
            assertTrue(send.apply(other, "{\"type\":\"dance\"}").contains("Unknown message type: dance"));
            assertTrue(send.apply(other, "{\"type\":\"subscribe\",\"player\":\"bad name!\"}").contains("Invalid player name"));
            // A 1025-character message is answered with the rate-limit error.
            assertTrue(send.apply(other, "x".repeat(1025)).contains("Rate limit exceeded"));
            // The ten subscriptions p0 to p9 are accepted, so the eleventh, p10, is refused.
            for (int i = 0; i < 10; i++) {
                send.apply(other, "{\"type\":\"subscribe\",\"player\":\"p" + i + "\"}");
            }
            assertTrue(send.apply(other, "{\"type\":\"subscribe\",\"player\":\"p10\"}").contains("Too many subscriptions"));

            // Under a locale with casing rules of its own (Turkish "I" lowercases to a dotless i),
            // updates still reach the subscribers.
            Locale locale = Locale.getDefault();
            Locale.setDefault(Locale.forLanguageTag("tr"));
            try {
                console(test, "join Ivy", "as Ivy winv enable");
                send.apply(watcher, "{\"type\":\"subscribe\",\"player\":\"Ivy\"}");
                test.console("give Ivy DIAMOND 2");
                TestServer.await("Ivy's update pushed", () -> watcher.stream()
                        .anyMatch(f -> f.contains("\"player\":\"Ivy\"") && f.contains("\"material\":\"DIAMOND\"")));
            } finally {
                // Restores the default locale even if the await fails, so later tests keep their
                // own casing rules.
                Locale.setDefault(locale);
            }
        }
    }

    /** A live-feed session as its handlers see it past the connect; the frames sent to it go to frames. */
    private static Session session(List<String> frames) {
        // Backs Context.attribute: a call with two arguments stores a value, and a call with one
        // returns it.
        Map<String, Object> attributes = new ConcurrentHashMap<>();
        Object upgrade = proxy(io.javalin.http.Context.class, (name, args) -> !name.equals("attribute") ? null
                : args.length == 2 ? attributes.put((String) args[0], args[1]) : attributes.get((String) args[0]));
        Object request = proxy(jakarta.servlet.http.HttpServletRequest.class, (name, args) -> upgrade);
        Object upgradeRequest = proxy(org.eclipse.jetty.websocket.server.JettyServerUpgradeRequest.class, (name, args) -> request);
        // Every call on the remote endpoint adds its first argument, taken as a String, to frames;
        // both branches of the ternary return null.
        Object remote = proxy(org.eclipse.jetty.websocket.api.RemoteEndpoint.class, (name, args) -> frames.add((String) args[0]) ? null : null);
        // The session answers only what the handlers use: the remote endpoint, the upgrade request
        // chain, a fixed address and isOpen true.
        return proxy(Session.class, (name, args) -> switch (name) {
            case "getRemote" -> remote;
            case "getUpgradeRequest" -> upgradeRequest;
            case "getRemoteAddress" -> new InetSocketAddress("127.0.0.1", 50000);
            case "isOpen" -> true;
            default -> null;
        });
    }

    /** An interface answering through answer(method name, arguments); unanswered primitives are zero or false. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            // Object methods are answered on the proxy itself, equals and hashCode by identity and
            // toString with the type's simple name, so proxies can serve as map keys.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getSimpleName();
            }
            // A method with no arguments receives null for args, which is replaced by an empty
            // array so answer functions can index safely.
            Object value = answer.apply(method.getName(), args == null ? new Object[0] : args);
            Class<?> returns = method.getReturnType();
            // Returning null for a primitive return type would fail on unboxing, so unanswered
            // methods of boolean type return false and other primitive types return 0.
            return value != null || !returns.isPrimitive() || returns == void.class ? value
                    : returns == boolean.class ? Boolean.FALSE : (Object) 0;
        });
    }

    @Test
    void readmeExamplePluginAndTheApiServiceForOtherPlugins(@TempDir File dir) throws Exception {
        // The jar must be in plugins/ before start, because the server loads plug-ins only when it
        // starts.
        exampleJarFromReadme(dir);
        // permissions.order and store.economy.type name the hook "EXAMPLE" and the provider
        // "Gems", which are registered below, after the server is running.
        try (TestServer test = TestServer.start(dir, Map.of("permissions.order", List.of("EXAMPLE"), "store.economy.type", "GEMS"))) {
            Plugin example = Bukkit.getPluginManager().getPlugin("ExampleStats");
            assertTrue(example.isEnabled());
            TalteVexPlugin plugin = (TalteVexPlugin) Bukkit.getPluginManager().getPlugin("TalteVex");
            TalteVexApi api = Bukkit.getServicesManager().load(TalteVexApi.class);
            // The rest of the other plug-in's part: a permission hook, a web route, providers.
            PermissionHook hook = proxy(PermissionHook.class, (name, args) -> switch (name) {
                case "getName" -> "ExampleStats";
                case "isAvailable" -> true;
                case "getPrefix" -> "[Gem]";
                default -> null;
            });
            test.server.onMainThread(() -> {
                api.registerPermissionHook("EXAMPLE", hook);
                return null;
            });
            // Adds a web route that lists the API's leaderboard ids, checked through
            // /example/boards below.
            api.registerRouteRegistrar(app -> app.get("/example/boards", ctx -> ctx.result(api.getLeaderboardIds().toString())));
            EconomyProvider gems = proxy(EconomyProvider.class, (name, args) -> name.equals("getName") ? "Gems"
                    : name.equals("isAvailable") ? Boolean.TRUE : null);
            api.registerEconomyProvider(gems);
            List<String> migrated = new CopyOnWriteArrayList<>();
            // Records the names passed to saveEnabledPlayer, and answers both transaction loads
            // with empty lists.
            Storage memory = proxy(Storage.class, (name, args) -> switch (name) {
                case "isAvailable" -> true;
                case "saveEnabledPlayer" -> migrated.add(((DataManager.EnabledPlayerEntry) args[0]).getName()) ? null : null;
                case "loadTransactions", "loadPlayerTransactions" -> List.of();
                default -> null;
            });
            // The provider's type is "memory", and any other call on it returns the memory storage
            // above.
            api.registerStorageProvider(proxy(StorageProvider.class, (name, args) -> name.equals("getType") ? "memory" : memory));

            console(test, "join Alex", "as Alex winv enable", "give Alex DIAMOND 5", "join Bob", "as Bob winv enable", "give Bob DIAMOND 9", "join Cara");
            TestServer.await("statistics in the data", () -> body(test, "/api/player/Alex/inventory").contains("\"customStatistics\":{\"diamonds\":5}")
                    && body(test, "/api/player/Bob/inventory").contains("\"customStatistics\":{\"diamonds\":9}"));
            // The example plug-in's console command prints its own ranking, highest first.
            String printed = String.join("\n", test.console("diamonds"));
            assertTrue(printed.contains("1. Bob 9\n2. Alex 5"), printed);
            assertTrue(body(test, "/api/leaderboards").contains("\"id\":\"diamonds\",\"unit\":\"count\",\"label\":\"Diamonds carried\""));
            assertEquals("9", api.getLeaderboard("diamonds").get(0).formattedValue());
            assertTrue(body(test, "/example/boards").contains("diamonds"));

            UUID alex = test.server.getPlayerExact("Alex").getUniqueId();
            assertEquals("Alex", api.getPlayerData(alex).orElseThrow().getPlayerName());
            assertEquals(5L, api.getPlayerData("alex").orElseThrow().getCustomStatistics().get("diamonds"));
            assertTrue(api.isVisible(alex));
            // Cara joined but never enabled, so the API reports her as not visible.
            assertFalse(api.isVisible(test.server.getPlayerExact("Cara").getUniqueId()));
            assertEquals("http://localhost:" + test.port + "/?player=Alex", api.getProfileUrl("Alex").orElseThrow());
            assertTrue(body(test, "/api/player/Alex/inventory").contains("\"prefix\":\"[Gem]\""));
            assertSame(gems, plugin.getEconomyManager().getActiveProvider());
            // Two entries migrate, Alex and Bob, the players who enabled; Cara never did.
            assertEquals(2, plugin.getDataManager().migrateTo("memory"));
            assertTrue(migrated.containsAll(List.of("Alex", "Bob")), migrated.toString());

            // After the example plug-in is disabled on the main thread, its statistics and its
            // diamonds board are gone.
            test.server.onMainThread(() -> {
                Bukkit.getPluginManager().disablePlugin(example);
                return null;
            });
            assertTrue(api.getStatistics().isEmpty());
            assertFalse(body(test, "/api/leaderboards").contains("diamonds"));
        }
    }

    /** README.md's example plug-in, compiled as written, as a jar in plugins/. */
    private static void exampleJarFromReadme(File dir) throws Exception {
        // Read relative to the working directory; the section starts at the API heading.
        String readme = Files.readString(Path.of("README.md"));
        String section = readme.substring(readme.indexOf("## The API for other plug-ins"));
        Path classes = Files.createDirectories(dir.toPath().resolve("example"));
        Files.createDirectories(dir.toPath().resolve("plugins"));
        // The first java block after the heading becomes the source, and the first yaml block
        // becomes plugin.yml at the root of the class folder.
        Path source = Files.writeString(dir.toPath().resolve("ExampleStats.java"), codeBlock(section, "```java\n"));
        Files.writeString(classes.resolve("plugin.yml"), codeBlock(section, "```yaml\n"));
        // Compiles against the test's own classpath, so the example sees the plug-in's API and
        // Bukkit; a result of 0 means success.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.toString(), "-cp", System.getProperty("java.class.path"), source.toString()));
        assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err,
                "cf", new File(dir, "plugins/example-stats.jar").toString(), "-C", classes.toString(), "."));
    }

    private static String codeBlock(String text, String fence) {
        // Returns the text after the first fence, up to the next closing ``` fence.
        int start = text.indexOf(fence) + fence.length();
        return text.substring(start, text.indexOf("```", start));
    }
}
