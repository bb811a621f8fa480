/*
 * Stores plugin player records and a purchase transaction log in PostgreSQL through a HikariCP
 * pool, as one implementation of Storage. init builds the pool, creates both tables and their
 * indexes, and only then builds the SqlPlayerQueries helper, which handles inventory saves and
 * every network-mode call; the remaining methods run their own SQL. Each player has one
 * taltevex_players row keyed by UUID text, holding the features entry and the inventory as
 * separate JSON text columns written with one shared ObjectMapper. The dataSource field is the
 * shared availability flag: null before init or after a failed init, and each data method checks
 * it first and returns empty, null or nothing.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.data.DataManager.EnabledPlayerEntry;
import com.taltevex.data.InventoryData;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltevex.storage.Storage;
import com.taltevex.store.Transaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

public class PostgresStorage implements Storage {

    private final TalteVexPlugin plugin;
    private final PluginConfig pluginConfig;

    /**
     * Null means storage is unavailable; init sets it back to null when setup throws.
     */
    private HikariDataSource dataSource;
    private final ObjectMapper objectMapper;
    /**
     * Built in init only after the pool and tables exist, so it stays null until init gets that
     * far.
     */
    private SqlPlayerQueries queries;

    public PostgresStorage(TalteVexPlugin plugin) {
        this.plugin = plugin;
        // Connection settings are read from this settings object, while the pool limits in init
        // come from the raw plugin config.
        this.pluginConfig = plugin.getSettings();
        this.objectMapper = new ObjectMapper();
    }

    @Override
    public void init() {
        HikariConfig config = new HikariConfig();

        // Build JDBC URL
        String host = pluginConfig.getDatabaseHost();
        int port = pluginConfig.getDatabasePort();
        String database = pluginConfig.getDatabaseName();
        String username = pluginConfig.getDatabaseUsername();
        String password = pluginConfig.getDatabasePassword();
        boolean ssl = pluginConfig.isDatabaseSsl();

        config.setJdbcUrl("jdbc:postgresql://" + host + ":" + port + "/" + database
                + "?sslmode=" + (ssl ? "require" : "disable"));
        config.setUsername(username);
        config.setPassword(password);
        // Configured values are clamped to a floor: a max-size of 0 becomes 1, a min-idle of -3
        // becomes 0, and a timeout of 500 ms below becomes 1000 ms.
        config.setMaximumPoolSize(Math.max(1, plugin.getConfig().getInt("database.pool.max-size", 10)));
        config.setMinimumIdle(Math.max(0, plugin.getConfig().getInt("database.pool.min-idle", 2)));
        // HikariCP takes these in milliseconds: idle connections are retired after 5 minutes and
        // every connection after 10 minutes.
        config.setIdleTimeout(300000);
        config.setMaxLifetime(600000);
        config.setConnectionTimeout(Math.max(1000, plugin.getConfig().getInt("database.pool.timeout", 10000)));
        config.setValidationTimeout(5000);

        try {
            config.setDriverClassName("org.postgresql.Driver");
            this.dataSource = new HikariDataSource(config);
            // The players table must exist first, because createTransactionsTable also runs an
            // ALTER on taltevex_players.
            createPlayersTable();
            createTransactionsTable();
            this.queries = new SqlPlayerQueries(dataSource, objectMapper, plugin.getLogger(), true);
            queries.ensureSchema();
            plugin.getLogger().info("Connected to PostgreSQL database!");
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to connect to PostgreSQL database", e);
            if (dataSource != null) {
                dataSource.close();
                dataSource = null;
            }
        }
    }

    /**
     * One row per player UUID; the features and inventory_data columns hold JSON text written by
     * the save methods below.
     */
    private void createPlayersTable() {
        String sql = "CREATE TABLE IF NOT EXISTS taltevex_players ("
                + "uuid VARCHAR(36) PRIMARY KEY,"
                + "name VARCHAR(36),"
                + "inventory_data TEXT,"
                + "features TEXT,"
                + "last_updated BIGINT"
                + ")";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.execute();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create players table", e);
        }
    }

    /**
     * Besides the log table, this also adds two indexes and runs the name-column migrations for
     * both tables, all on one connection.
     */
    private void createTransactionsTable() {
        // PostgreSQL uses SERIAL instead of AUTO_INCREMENT
        String sql = "CREATE TABLE IF NOT EXISTS taltevex_transactions ("
                + "id SERIAL PRIMARY KEY,"
                + "timestamp BIGINT,"
                + "player_name VARCHAR(36),"
                + "player_uuid VARCHAR(36),"
                + "type VARCHAR(20),"
                + "material VARCHAR(64),"
                + "amount INT,"
                + "price DOUBLE PRECISION,"
                + "success BOOLEAN,"
                + "message TEXT"
                + ")";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.execute();

            // Create indexes
            createIndex(conn, "taltevex_tx_player_idx", "taltevex_transactions", "player_uuid");
            createIndex(conn, "taltevex_tx_time_idx", "taltevex_transactions", "timestamp");

            // Migrate name columns for existing tables
            String[] migrations = {
                "ALTER TABLE taltevex_players ALTER COLUMN name TYPE VARCHAR(36)",
                "ALTER TABLE taltevex_transactions ALTER COLUMN player_name TYPE VARCHAR(36)",
            };
            // Each ALTER has its own try, so a failure on one table is logged at fine level and
            // the other still runs.
            for (String migration : migrations) {
                try (PreparedStatement migStmt = conn.prepareStatement(migration)) {
                    migStmt.execute();
                } catch (SQLException e) {
                    plugin.getLogger().fine("Name column migration skipped: " + e.getMessage());
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create transactions table", e);
        }
    }

    /**
     * Names are joined straight into the SQL, so only the fixed identifiers passed from
     * createTransactionsTable belong here; errors are logged at fine level and not rethrown.
     */
    private void createIndex(Connection conn, String indexName, String table, String column) {
        String sql = "CREATE INDEX IF NOT EXISTS " + indexName + " ON " + table + " (" + column + ")";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.execute();
        } catch (SQLException e) {
            plugin.getLogger().fine("Index " + indexName + " may already exist");
        }
    }

    @Override
    public void shutdown() {
        // No null reset here, so isAvailable can still return true after shutdown.
        if (dataSource != null) {
            dataSource.close();
        }
    }

    @Override
    public Collection<EnabledPlayerEntry> loadEnabledPlayers() {
        List<EnabledPlayerEntry> players = new ArrayList<>();
        if (dataSource == null) return players;

        // Only the features column is read, since each entry's JSON carries the whole
        // EnabledPlayerEntry; rows come back in no set order.
        String sql = "SELECT features FROM taltevex_players";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                String json = rs.getString("features");
                if (json != null && !json.isEmpty()) {
                    try {
                        EnabledPlayerEntry entry = objectMapper.readValue(json, EnabledPlayerEntry.class);
                        players.add(entry);
                    } catch (Exception jsonEx) {
                        plugin.getLogger().log(Level.WARNING, "Failed to parse player features", jsonEx);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load enabled players from PostgreSQL", e);
        }
        return players;
    }

    @Override
    public void saveEnabledPlayer(EnabledPlayerEntry entry, Collection<EnabledPlayerEntry> allPlayers) {
        if (dataSource == null) return;

        // PostgreSQL upsert using INSERT ... ON CONFLICT
        String sql = "INSERT INTO taltevex_players (uuid, name, features, last_updated, updated_at) "
                + "VALUES (?, ?, ?, ?, " + queries.getNowMillisExpression() + ") "
                + "ON CONFLICT (uuid) DO UPDATE SET "
                + "name = EXCLUDED.name, features = EXCLUDED.features, last_updated = EXCLUDED.last_updated, "
                + "updated_at = " + queries.getUpdatedAtUpsertExpression();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // The entry is serialized whole, the same form loadEnabledPlayers reads back.
            String json = objectMapper.writeValueAsString(entry);
            long now = System.currentTimeMillis();

            stmt.setString(1, entry.getUuid());
            stmt.setString(2, entry.getName());
            stmt.setString(3, json);
            stmt.setLong(4, now);

            stmt.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save player to PostgreSQL: " + entry.getName(), e);
        }
    }

    @Override
    public void saveEnabledPlayers(Collection<EnabledPlayerEntry> players) {
        if (dataSource == null) return;

        String sql = "INSERT INTO taltevex_players (uuid, name, features, last_updated, updated_at) "
                + "VALUES (?, ?, ?, ?, " + queries.getNowMillisExpression() + ") "
                + "ON CONFLICT (uuid) DO UPDATE SET "
                + "name = EXCLUDED.name, features = EXCLUDED.features, last_updated = EXCLUDED.last_updated, "
                + "updated_at = " + queries.getUpdatedAtUpsertExpression();

        // The same prepared upsert as saveEnabledPlayer is reused for every entry and sent as one
        // batch.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // One timestamp is taken before the loop, so every row in the batch gets the same
            // last_updated.
            long now = System.currentTimeMillis();

            for (EnabledPlayerEntry entry : players) {
                String json = objectMapper.writeValueAsString(entry);
                stmt.setString(1, entry.getUuid());
                stmt.setString(2, entry.getName());
                stmt.setString(3, json);
                stmt.setLong(4, now);
                stmt.addBatch();
            }

            stmt.executeBatch();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to bulk save players to PostgreSQL", e);
        }
    }

    @Override
    public void deleteEnabledPlayer(UUID uuid, Collection<EnabledPlayerEntry> allPlayers) {
        if (dataSource == null) return;

        // Removes the whole row, so the player's stored inventory goes with the features.
        String sql = "DELETE FROM taltevex_players WHERE uuid = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to delete player from PostgreSQL", e);
        }
    }

    /**
     * Returns null for no row, a null or empty column, bad JSON, any SQL failure, or unavailable
     * storage.
     */
    @Override
    public InventoryData loadInventoryData(UUID uuid) {
        if (dataSource == null) return null;

        String sql = "SELECT inventory_data FROM taltevex_players WHERE uuid = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String json = rs.getString("inventory_data");
                    if (json != null && !json.isEmpty()) {
                        return objectMapper.readValue(json, InventoryData.class);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to load inventory data from PostgreSQL", e);
        }
        return null;
    }

    /**
     * Bulk-load inventory data for many players in one query, filtering by UUID
     * client-side. Falls back to loading players one by one if the query fails.
     */
    @Override
    public Map<UUID, InventoryData> loadInventoryData(Collection<UUID> uuids) {
        Map<UUID, InventoryData> result = new HashMap<>();
        if (dataSource == null || uuids.isEmpty()) return result;

        // Stored uuids are compared as text, so a row matches only if its uuid equals the
        // lowercase form UUID.toString produces.
        Set<String> wanted = new HashSet<>();
        for (UUID u : uuids) wanted.add(u.toString());

        // Reads every row with inventory data and filters in Java instead of binding an IN list;
        // for requested A and B where only A has data, the result holds just A.
        String sql = "SELECT uuid, inventory_data FROM taltevex_players "
                + "WHERE inventory_data IS NOT NULL";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setFetchSize(200);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String uuidStr = rs.getString("uuid");
                    String json = rs.getString("inventory_data");
                    // Rows for players not requested, or with empty JSON, are skipped without
                    // parsing.
                    if (uuidStr == null || !wanted.contains(uuidStr) || json == null || json.isEmpty()) continue;
                    try {
                        InventoryData data = objectMapper.readValue(json, InventoryData.class);
                        result.put(UUID.fromString(uuidStr), data);
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "Failed to read inventory data for " + uuidStr, e);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Bulk load failed, loading players one by one", e);
            // Any rows collected before the failure are discarded and the interface's default
            // per-player loading runs instead.
            return Storage.super.loadInventoryData(uuids);
        }
        return result;
    }

    @Override
    public void saveInventoryData(InventoryData inventory) {
        // A missing UUID would give no row key, so such inventories are dropped before reaching
        // the query helper.
        if (dataSource == null || inventory == null || inventory.getPlayerUuid() == null) return;

        try {
            queries.saveInventoryData(inventory);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save inventory data to PostgreSQL", e);
        }
    }

    @Override
    public void deleteInventoryData(UUID uuid) {
        if (dataSource == null) return;

        // Only clears the column and keeps the row, so the player's features survive, unlike
        // deleteEnabledPlayer.
        String sql = "UPDATE taltevex_players SET inventory_data = NULL WHERE uuid = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to clear inventory data", e);
        }
    }

    // =====================================================================
    // Network Mode (delegates to SqlPlayerQueries)
    // =====================================================================

    @Override
    public boolean supportsNetwork() {
        return true;
    }

    @Override
    public void setNetworkServer(String serverName) {
        // Checks queries rather than dataSource because this only needs the helper object to
        // exist.
        if (queries != null) queries.setServerName(serverName);
    }

    /**
     * Unlike the methods above, network calls let SQL failures from queries propagate to the
     * caller instead of logging them.
     */
    @Override
    public List<RowMeta> loadRowMeta(long sinceUpdatedAt, String serverName, int limit) throws Exception {
        if (dataSource == null) return List.of();
        return queries.fetchRowMetaPage(sinceUpdatedAt, serverName, limit);
    }

    @Override
    public List<NetworkRow> loadNetworkRows(Collection<UUID> uuids) throws Exception {
        // An empty request returns before any query is built.
        if (dataSource == null || uuids.isEmpty()) return List.of();
        return queries.fetchNetworkRows(uuids);
    }

    @Override public void setOnline(UUID uuid) throws Exception {
        if (dataSource != null) queries.markOnline(uuid);
    }
    @Override public void markServerOffline() throws Exception {
        if (dataSource != null) queries.clearOwnedOnlineRows();
    }
    @Override public void tombstonePlayer(UUID uuid) throws Exception {
        if (dataSource != null) queries.markOffline(uuid);
    }
    @Override
    public int purgeTombstones(long cutoffMs) throws Exception {
        // Returns the count reported by the helper, or 0 when storage is unavailable.
        if (dataSource == null) return 0;
        return queries.deleteStalePlayers(cutoffMs);
    }

    @Override
    public boolean isAvailable() {
        // Reflects only whether init succeeded; it does not test the connection.
        return dataSource != null;
    }

    @Override
    public void saveTransaction(Transaction tx) {
        if (dataSource == null) return;

        // The id column is filled by SERIAL, so it is not listed here.
        String sql = "INSERT INTO taltevex_transactions "
                + "(timestamp, player_name, player_uuid, type, material, amount, price, success, message) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, tx.timestamp);
            stmt.setString(2, tx.playerName);
            // A null playerUuid throws here, outside the SQLException catch, so it reaches the
            // caller.
            stmt.setString(3, tx.playerUuid.toString());
            stmt.setString(4, tx.type);
            stmt.setString(5, tx.material);
            stmt.setInt(6, tx.amount);
            stmt.setDouble(7, tx.price);
            stmt.setBoolean(8, tx.success);
            stmt.setString(9, tx.message);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save transaction to PostgreSQL", e);
        }
    }

    @Override
    public List<Transaction> loadTransactions(int limit) {
        List<Transaction> transactions = new ArrayList<>();
        if (dataSource == null) return transactions;

        // Newest first by timestamp, capped at limit rows.
        String sql = "SELECT * FROM taltevex_transactions ORDER BY timestamp DESC LIMIT ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, limit);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // A row whose player_uuid is not a valid UUID throws, the outer catch logs it,
                    // and only the rows read before it are returned.
                    transactions.add(new Transaction(
                            rs.getLong("timestamp"),
                            rs.getString("player_name"),
                            UUID.fromString(rs.getString("player_uuid")),
                            rs.getString("type"),
                            rs.getString("material"),
                            rs.getInt("amount"),
                            rs.getDouble("price"),
                            rs.getBoolean("success"),
                            rs.getString("message")
                    ));
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to load transactions from PostgreSQL", e);
        }
        return transactions;
    }

    @Override
    public List<Transaction> loadPlayerTransactions(UUID playerUuid, int limit) {
        List<Transaction> transactions = new ArrayList<>();
        if (dataSource == null) return transactions;

        // Filters on player_uuid, the column indexed in createTransactionsTable, with the same
        // newest-first order and limit as loadTransactions.
        String sql = "SELECT * FROM taltevex_transactions WHERE player_uuid = ? ORDER BY timestamp DESC LIMIT ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The UUID is bound in its toString form, matching how saveTransaction stores it.
            stmt.setString(1, playerUuid.toString());
            stmt.setInt(2, limit);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    transactions.add(new Transaction(
                            rs.getLong("timestamp"),
                            rs.getString("player_name"),
                            UUID.fromString(rs.getString("player_uuid")),
                            rs.getString("type"),
                            rs.getString("material"),
                            rs.getInt("amount"),
                            rs.getDouble("price"),
                            rs.getBoolean("success"),
                            rs.getString("message")
                    ));
                }
            }
        } catch (Exception e) {
            // As in loadTransactions, any rows built before a failure are still returned.
            plugin.getLogger().log(Level.WARNING, "Failed to load player transactions from PostgreSQL", e);
        }
        return transactions;
    }

}
