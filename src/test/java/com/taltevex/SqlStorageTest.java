/*
 * Runs the plug-in against local MariaDB/MySQL and PostgreSQL servers, each test in a fresh
 * database that Db creates and drops. Tests start a server with Db's settings and act through
 * console commands and HTTP. They then read the tables directly with Db.count to see what storage
 * wrote, and restart in the same folder to see what is reloaded. The network test runs a second
 * server in a child JVM through Peer, fed console lines on its standard input, with both servers
 * sharing one database and a sync interval of 1. Results are polled for, since saves and syncs
 * finish after the command that caused them.
 */
package com.taltevex;

import static com.taltevex.InventoryViewerTest.body;
import static com.taltevex.InventoryViewerTest.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevex.core.JsonStorage;
import com.taltevex.stubs.StandInPlayer;
import com.taltevex.stubs.StandInServer;
import com.taltevex.storage.Storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Storage in this machine's MariaDB and PostgreSQL, each test in a database of its own. */
class SqlStorageTest {

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "postgresql"})
    void inventoryAndTransactionsSurviveARestart(String type, @TempDir File dir) throws Exception {
        // Db creates the database up front, so each parameter run starts without tables.
        try (Db db = new Db(type)) {
            UUID alex = StandInPlayer.offlineUuid("Alex");
            try (TestServer test = TestServer.start(dir, db.settings())) {
                // The tables, the sync columns and the keyset index are made on the empty database.
                try (Connection c = db.connect()) {
                    var meta = c.getMetaData();
                    for (String column : List.of("updated_at", "server_name", "online")) {
                        assertTrue(meta.getColumns(c.getCatalog(), null, "taltevex_players", column).next(), column);
                    }
                    boolean index = false;
                    // Passing false for both the unique and approximate flags lists every index on
                    // the table, so the scan finds the named one wherever it appears.
                    for (ResultSet rs = meta.getIndexInfo(c.getCatalog(), null, "taltevex_players", false, false); rs.next();) {
                        index |= "idx_taltevex_players_updated".equals(rs.getString("INDEX_NAME"));
                    }
                    assertTrue(index);
                }
                test.console("join Alex");
                test.console("as Alex winv enable");
                // Inventory writes update the player's row, so they wait for the enabled list to hold it.
                TestServer.await("row", () -> db.count("SELECT COUNT(*) FROM taltevex_players") == 1);
                test.console("give Alex DIAMOND 5");
                // A transaction is recorded directly through the log rather than through a trade.
                plugin().getTransactionLog().recordTransaction("Alex", alex, "buy", "DIAMOND", 5, 50.0, true, "ok");
                test.console("quit Alex");
                // The save after quit is checked in the table itself: the inventory JSON mentions
                // DIAMOND, and one transaction row exists.
                TestServer.await("saved", () -> db.count("SELECT COUNT(*) FROM taltevex_players WHERE inventory_data LIKE ?", "%DIAMOND%") == 1
                        && db.count("SELECT COUNT(*) FROM taltevex_transactions") == 1);
            }
            // The second start uses the same folder and database, so inventory and transactions
            // must be rebuilt from the tables.
            try (TestServer test = TestServer.start(dir, db.settings())) {
                assertTrue(body(test, "/api/player/Alex/inventory").contains("\"material\":\"DIAMOND\",\"amount\":5"));
                var recent = plugin().getTransactionLog().getRecent(10);
                assertEquals(1, recent.size());
                assertEquals(alex, recent.get(0).playerUuid);
                // Loading per player, with a limit of 10, finds the same single transaction.
                assertEquals(1, plugin().getDataManager().getStorage().loadPlayerTransactions(alex, 10).size());
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "postgresql"})
    void networkServersShareAPlayerAndItsDisable(String type, @TempDir File dir) throws Exception {
        try (Db db = new Db(type)) {
            File peerDir = new File(dir, "beta");
            // This port is for the peer's web server, which is polled on it.
            int peerPort = TestServer.freePort();
            // The peer's config is written before it starts, naming it beta on the shared
            // database.
            TestServer.writeConfig(peerDir, peerPort, db.network("beta"));
            // Bukkit holds one server per JVM, so the second server runs in a process of its own.
            Process peer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), Peer.class.getName(), peerDir.getPath())
                    .redirectErrorStream(true).redirectOutput(new File(dir, "beta.log")).start();
            // With autoflush, each println reaches the peer's standard input at once, and
            // Peer.main runs it as a console line.
            try (TestServer alpha = TestServer.start(new File(dir, "alpha"), db.network("alpha"));
                 PrintWriter beta = new PrintWriter(new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8), true)) {
                List<String> remoteDisables = new CopyOnWriteArrayList<>();
                TalteVexPlugin plugin = plugin();
                // The listener records each name and still calls notifyWeb, so the normal web
                // notice is kept while the test sees which disables came from the other server.
                plugin.getDataManager().setRemoteDisableListener(name -> {
                    remoteDisables.add(name);
                    plugin.notifyWeb(name);
                });
                alpha.console("join Alex");
                alpha.console("as Alex winv enable");
                alpha.console("give Alex DIAMOND 5");
                // The peer shows the inventory with alpha as its server only after a sync round
                // reads the shared row.
                waitFor("Alex on beta", () -> get(peerPort, "/api/player/Alex/inventory").matches("(?s).*\"server\":\"alpha\".*DIAMOND.*"));

                alpha.console("quit Alex");
                // After quit the row is marked offline, and the peer sees this on a later sync.
                waitFor("Alex offline on beta", () -> get(peerPort, "/api/players").contains("\"online\":false"));
                // Joining the same player on beta moves its server to beta, as alpha then reports.
                beta.println("join Alex");
                waitFor("Alex on beta seen by alpha", () -> body(alpha, "/api/players").contains("\"server\":\"beta\""));
                beta.println("as Alex winv disable");
                // A disable on beta makes alpha answer 404 for the player and call the remote
                // disable listener.
                waitFor("disable reaches alpha", () -> status(alpha, "/api/player/Alex") == 404 && remoteDisables.contains("Alex"));
                // The disabled row stays as a tombstone, with both data columns null.
                assertEquals(1, db.count("SELECT COUNT(*) FROM taltevex_players WHERE features IS NULL AND inventory_data IS NULL"));
                // stop ends the peer's input loop, and the process gets 30 seconds to exit.
                beta.println("stop");
                assertTrue(peer.waitFor(30, TimeUnit.SECONDS));
            } finally {
                // The peer is killed in every case, so a failed test leaves no process running.
                peer.destroyForcibly();
            }
        }
    }

    @Test
    void migrateCopiesJsonPlayersAndTransactionsIntoMySql(@TempDir File dir) throws Exception {
        try (Db db = new Db("mysql")) {
            // The Db settings supply the connection details that the migration writes to, while
            // database.type json keeps the running storage in JSON files.
            Map<String, Object> settings = db.settings();
            settings.put("database.type", "json");
            try (TestServer test = TestServer.start(dir, settings)) {
                // Each player joins, enables, gets two diamonds and quits, so both are saved.
                for (String name : List.of("Alex", "Steve")) {
                    test.console("join " + name);
                    test.console("as " + name + " winv enable");
                    test.console("give " + name + " DIAMOND 2");
                    test.console("quit " + name);
                }
                plugin().getTransactionLog().recordTransaction("Alex", StandInPlayer.offlineUuid("Alex"), "sell", "DIAMOND", 1, 4.0, true, "ok");
                Storage json = plugin().getDataManager().getStorage();
                // Polls the JSON storage until both inventories and the one transaction are there,
                // so the migration has complete data to copy.
                TestServer.await("JSON saved", () -> json.loadTransactions(10).size() == 1
                        && json.loadInventoryData(List.of(StandInPlayer.offlineUuid("Alex"), StandInPlayer.offlineUuid("Steve"))).size() == 2);

                // An unknown target type prints usage.
                assertTrue(String.join("\n", test.console("winv admin migrate oracle")).contains("Usage"));
                test.console("winv admin migrate mysql");
                // The migration finishes later and reports its count in the server output.
                TestServer.await("migrated", () -> test.server.getOutput().stream().anyMatch(l -> l.contains("Migrated 2 players to mysql.")));
                // Both players arrive with features and diamonds, and the single sell transaction
                // is copied.
                assertEquals(2, db.count("SELECT COUNT(*) FROM taltevex_players WHERE features IS NOT NULL AND inventory_data LIKE ?", "%DIAMOND%"));
                assertEquals(1, db.count("SELECT COUNT(*) FROM taltevex_transactions WHERE type = ?", "sell"));
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "postgresql"})
    void syncPagesPastFullPagesOfEqualTimesAndPurgesOldTombstones(String type, @TempDir File dir) throws Exception {
        try (Db db = new Db(type); TestServer test = TestServer.start(dir, db.network("alpha"))) {
            // 1200 rows with one updated_at: only the uuid tie-break moves the cursor past a full page of 500.
            long now = System.currentTimeMillis();
            try (Connection c = db.connect(); PreparedStatement insert = c.prepareStatement(
                    "INSERT INTO taltevex_players (uuid, name, features, inventory_data, updated_at) VALUES (?, ?, ?, ?, ?)")) {
                for (int i = 0; i < 1200; i++) {
                    String uuid = UUID.randomUUID().toString();
                    String name = "P" + i;
                    insert.setString(1, uuid);
                    insert.setString(2, name);
                    // Minimal JSON with the uuid and name in both data columns.
                    insert.setString(3, "{\"uuid\":\"" + uuid + "\",\"name\":\"" + name + "\"}");
                    insert.setString(4, "{\"playerUuid\":\"" + uuid + "\",\"playerName\":\"" + name + "\"}");
                    insert.setLong(5, now);
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            // The total reaches 1200 only once the cursor has moved through all three pages: 500,
            // 500, then 200.
            waitFor("all rows synced", () -> body(test, "/api/players").contains("\"total\":1200"));

            test.console("join Alex");
            test.console("as Alex winv enable");
            TestServer.await("Alex stored", () -> db.count("SELECT COUNT(*) FROM taltevex_players WHERE name = ? AND features IS NOT NULL", "Alex") == 1);
            test.console("as Alex winv disable");
            // A tombstone row has both data columns null but updated_at set.
            String tombstone = "SELECT COUNT(*) FROM taltevex_players WHERE features IS NULL AND inventory_data IS NULL AND updated_at IS NOT NULL";
            TestServer.await("tombstone", () -> db.count(tombstone) == 1);
            Storage storage = plugin().getDataManager().getStorage();
            long day = 24L * 60 * 60 * 1000;
            // A fresh tombstone is younger than a day, so nothing is purged.
            assertEquals(0, storage.purgeTombstones(day));
            // Moving updated_at back by a day and a minute makes the tombstone about 86,460,000 ms
            // old, past the limit of 86,400,000.
            db.update("UPDATE taltevex_players SET updated_at = updated_at - ? WHERE name = ?", day + 60_000, "Alex");
            assertEquals(1, storage.purgeTombstones(day));
            assertEquals(0, db.count(tombstone));
            // Only the tombstone was removed; the 1200 inserted rows have data and remain.
            assertEquals(1200, db.count("SELECT COUNT(*) FROM taltevex_players"));
        }
    }

    @Test
    void unreachableDatabaseFallsBackToJson(@TempDir File dir) throws Exception {
        for (String type : List.of("mysql", "postgresql")) {
            // freePort gives a port with nothing listening, and the small pool timeout keeps the
            // failed connection short. Network mode is requested so the test can see the fallback
            // turn it off.
            Map<String, Object> settings = new HashMap<>(Map.of("database.type", type, "database.host", "127.0.0.1",
                    "database.port", TestServer.freePort(), "database.pool.timeout", 1000, "network.enabled", true));
            // Each type gets its own folder, so the two runs share no files.
            try (TestServer test = TestServer.start(new File(dir, type), settings)) {
                assertTrue(test.server.getOutput().stream().anyMatch(l -> l.contains("Database '" + type
                        + "' is unavailable - falling back to JSON storage")));
                assertTrue(plugin().getDataManager().getStorage() instanceof JsonStorage);
                assertFalse(plugin().getDataManager().isNetworkMode());
                test.console("join Alex");
                assertTrue(String.join("\n", test.console("as Alex winv enable")).contains("now visible"));
                // The JSON file grows past 20 bytes once the enabled player is written.
                TestServer.await("JSON file", () -> new File(dir, type + "/plugins/TalteVex/enabled-players.json").length() > 20);
                // A migration to the unreachable database tells the sender why it failed.
                test.console("winv admin migrate " + type);
                TestServer.await("migration refused", () -> test.server.getOutput().stream()
                        .anyMatch(l -> l.contains("Migration to " + type + " failed: Target storage is not available")));
            }
        }
    }

    private static TalteVexPlugin plugin() {
        return (TalteVexPlugin) Bukkit.getPluginManager().getPlugin("TalteVex");
    }

    /**
     * Any failure, such as the peer not yet listening, returns an empty body, so the polling
     * callers keep waiting.
     */
    private static String get(int port, String path) {
        try {
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            return "";
        }
    }

    /** TestServer.await with time for a second JVM and sync rounds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 300 tries at 100 ms give about 30 seconds.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** The second server of the network test: the plug-in on a stand-in server in a JVM of its own. */
    public static final class Peer {
        /**
         * Takes the peer's folder as its only argument, loads the plug-in from the class path, and
         * runs each line from standard input as a console command until the server stops or input
         * ends.
         */
        public static void main(String[] args) throws Exception {
            StandInServer server = new StandInServer(new File(args[0]));
            server.loadPluginFromClassPath(Peer.class.getClassLoader());
            server.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while (!server.isStopped() && (line = in.readLine()) != null) {
                server.console(line);
            }
            server.stop();
            // System.exit ends the JVM even if non-daemon threads are still running.
            System.exit(0);
        }
    }

    /** A database of its own on this machine's server, dropped at the end. */
    private static final class Db implements AutoCloseable {
        final String type;
        /**
         * Eight hex characters of a random UUID keep names apart and valid as unquoted SQL
         * identifiers.
         */
        final String name = "taltevex_test_" + UUID.randomUUID().toString().substring(0, 8);
        final boolean mysql;

        Db(String type) throws SQLException {
            this.type = type;
            this.mysql = type.equals("mysql");
            // The new database is created over a connection to the database named test, which must
            // already exist.
            try (Connection c = connect("test")) {
                c.createStatement().execute("CREATE DATABASE " + name);
            }
        }

        Connection connect() throws SQLException {
            return connect(name);
        }

        private Connection connect(String database) throws SQLException {
            return DriverManager.getConnection((mysql ? "jdbc:mysql://127.0.0.1:3306/" : "jdbc:postgresql://127.0.0.1:5432/")
                    + database, mysql ? "root" : "postgres", "");
        }

        Map<String, Object> settings() {
            // A mutable map, so callers can add or override keys, as the network and migration
            // tests do.
            return new HashMap<>(Map.of("database.type", type, "database.host", "127.0.0.1",
                    "database.port", mysql ? 3306 : 5432, "database.name", name,
                    "database.username", mysql ? "root" : "postgres", "database.password", ""));
        }

        /**
         * Adds network mode with the given server name and a sync interval of 1, which the sync
         * tests depend on.
         */
        Map<String, Object> network(String server) {
            Map<String, Object> settings = settings();
            settings.put("network.enabled", true);
            settings.put("network.server-name", server);
            settings.put("network.sync-interval", 1);
            return settings;
        }

        /**
         * Returns -1 on any SQL error, such as a table not yet created, so await conditions keep
         * polling instead of failing.
         */
        long count(String sql, Object... values) {
            try (Connection c = connect(); ResultSet rs = prepare(c, sql, values).executeQuery()) {
                rs.next();
                return rs.getLong(1);
            } catch (SQLException e) {
                return -1;
            }
        }

        void update(String sql, Object... values) throws SQLException {
            try (Connection c = connect()) {
                prepare(c, sql, values).executeUpdate();
            }
        }

        /**
         * JDBC parameters are numbered from 1.
         */
        private static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
            PreparedStatement statement = c.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            return statement;
        }

        @Override
        public void close() throws SQLException {
            try (Connection c = connect("test")) {
                // PostgreSQL's WITH (FORCE) drops the database even while connections are still
                // open; MySQL takes no such option.
                c.createStatement().execute("DROP DATABASE IF EXISTS " + name + (mysql ? "" : " WITH (FORCE)"));
            }
        }
    }
}
