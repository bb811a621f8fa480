/*
 * Stores player entries, inventory snapshots and transaction log rows in MySQL through a pooled
 * HikariCP data source, and hands network-sync bookkeeping (row metadata, online markers,
 * tombstones, purges) to a SqlPlayerQueries helper. init must run first: it builds the pool,
 * creates the tables, runs column migrations, then creates the helper and calls its ensureSchema.
 * If any of that throws, the pool is closed and dataSource is set to null, and the public methods
 * then check dataSource and return an empty list, null, zero or nothing. Methods that run their
 * own SQL borrow a fresh connection in try-with-resources and log failures, while the network
 * methods let exceptions reach the caller.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.data.DataManager;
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

/**
 * MySQL storage implementation using a HikariCP connection pool.
 */
public class MySqlStorage implements Storage {
    private final TalteVexPlugin plugin;
    private final PluginConfig settings;
    private final ObjectMapper mapper;
    /**
     * Null until init succeeds and again after a failed init; the public methods test this field
     * to decide whether storage is usable.
     */
    private HikariDataSource dataSource;
    /**
     * Assigned inside init before ensureSchema runs, so it can be non-null even when init later
     * failed and dataSource was reset to null.
     */
    private SqlPlayerQueries queries;

    /**
     * Only captures settings and creates the JSON mapper; no connection is opened until init is
     * called.
     */
    public MySqlStorage(TalteVexPlugin plugin) {
        this.plugin = plugin;
        this.settings = plugin.getSettings();
        this.mapper = new ObjectMapper();
    }

    @Override
    public void init() {
        HikariConfig config = new HikariConfig();
        String host = settings.getDatabaseHost();
        int port = settings.getDatabasePort();
        String dbName = settings.getDatabaseName();
        String user = settings.getDatabaseUsername();
        String pass = settings.getDatabasePassword();
        boolean ssl = settings.isDatabaseSsl();

        String jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + dbName +
                "?useSSL=" + ssl +
                (ssl ? "" : "&allowPublicKeyRetrieval=true") +
                "&autoReconnect=true" +
                "&characterEncoding=UTF-8";

        config.setJdbcUrl(jdbcUrl);
        config.setUsername(user);
        config.setPassword(pass);

        // Pool settings
        config.setMaximumPoolSize(Math.max(1, plugin.getConfig().getInt("database.pool.max-size", 10)));
        // Like the max-size clamp above it, Math.max keeps a negative config value from reaching
        // HikariCP: minimum idle is floored at 0 and maximum pool size at 1.
        config.setMinimumIdle(Math.max(0, plugin.getConfig().getInt("database.pool.min-idle", 2)));
        // Timeouts are in milliseconds: idle connections are retired after 5 minutes and every
        // connection is replaced after 10 minutes.
        config.setIdleTimeout(300000);
        config.setMaxLifetime(600000);
        // The wait for a free connection is floored at 1000 ms, so a configured timeout of 500
        // becomes 1000.
        config.setConnectionTimeout(Math.max(1000, plugin.getConfig().getInt("database.pool.timeout", 10000)));
        config.setValidationTimeout(5000);

        // MySQL-specific performance settings
        config.addDataSourceProperty("cachePrepStmts", "true");
        // Client-side prepared statement caching holds up to 250 statements of at most 2048
        // characters each.
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        config.addDataSourceProperty("useServerPrepStmts", "true");
        // Lets the MySQL driver rewrite the addBatch rows from saveEnabledPlayers into multi-row
        // inserts instead of sending them one at a time.
        config.addDataSourceProperty("rewriteBatchedStatements", "true");

        try {
            // Creating the data source opens the pool and throws if the database cannot be
            // reached, which skips table creation and goes straight to the catch block.
            this.dataSource = new HikariDataSource(config);

            // Create tables if they do not exist
            createPlayersTable();
            // Both table helpers log their own SQL errors and do not rethrow them, so init
            // continues to the helper setup even if a CREATE TABLE failed.
            createTransactionsTable();

            // The helper shares this pool and mapper and is built only after both tables exist, so
            // its schema step runs against tables that are already in place.
            this.queries = new SqlPlayerQueries(dataSource, mapper, plugin.getLogger(), false);
            // The players SQL in this class reads and writes an updated_at column that
            // createPlayersTable does not define, so those statements depend on the schema present
            // after this call.
            this.queries.ensureSchema();

            plugin.getLogger().info("Connected to MySQL database!");
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to connect to MySQL database", e);
            // Closing the partly built pool releases its connections and threads; nulling the
            // field makes isAvailable return false and turns every guarded method into a no-op.
            if (dataSource != null) {
                dataSource.close();
            }
            dataSource = null;
        }
    }

    /**
     * Rows are keyed by the 36-character text form of a UUID; features and inventory_data hold
     * Jackson JSON, and last_updated holds epoch milliseconds from System.currentTimeMillis.
     */
    private void createPlayersTable() {
        String sql = "CREATE TABLE IF NOT EXISTS taltevex_players (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "name VARCHAR(36)," +
                "inventory_data LONGTEXT," +
                "features LONGTEXT," +
                "last_updated BIGINT" +
                ")";
        // A failure here is logged, not rethrown, so later steps still run against a table that
        // may not exist.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.execute();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create players table", e);
        }
    }

    private void createTransactionsTable() {
        // The idx_player index serves the per-player lookup in loadPlayerTransactions, and
        // idx_time serves the ORDER BY timestamp used by both transaction loaders.
        String sql = "CREATE TABLE IF NOT EXISTS taltevex_transactions (" +
                "id INT AUTO_INCREMENT PRIMARY KEY," +
                "timestamp BIGINT," +
                "player_name VARCHAR(36)," +
                "player_uuid VARCHAR(36)," +
                "type VARCHAR(20)," +
                "material VARCHAR(64)," +
                "amount INT," +
                "price DOUBLE," +
                "success BOOLEAN," +
                "message TEXT," +
                "INDEX idx_player (player_uuid)," +
                "INDEX idx_time (timestamp)" +
                ")";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.execute();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create transactions table", e);
        }

        // Migration: make sure the transaction `type` column is VARCHAR(20)
        String migrateTypeSql = "ALTER TABLE taltevex_transactions MODIFY COLUMN type VARCHAR(20)";
        // This ALTER runs on every init even when the column already has this type; any failure is
        // logged at fine level and ignored, so the column keeps its old type.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(migrateTypeSql)) {
            stmt.execute();
        } catch (SQLException e) {
            plugin.getLogger().fine("Transactions type column migration skipped: " + e.getMessage());
        }

        // Migration: make sure the name columns are VARCHAR(36)
        String[] nameMigrations = {
            "ALTER TABLE taltevex_players MODIFY COLUMN name VARCHAR(36)",
            "ALTER TABLE taltevex_transactions MODIFY COLUMN player_name VARCHAR(36)"
        };
        // Each migration gets its own connection and try block, so one failed ALTER does not stop
        // the other.
        for (String migrateSql : nameMigrations) {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(migrateSql)) {
                stmt.execute();
            } catch (SQLException e) {
                plugin.getLogger().fine("Name column migration skipped: " + e.getMessage());
            }
        }
    }

    @Override
    public void shutdown() {
        // The null check lets shutdown run after a failed init without throwing.
        if (this.dataSource != null) {
            this.dataSource.close();
        }
    }

    @Override
    public Collection<DataManager.EnabledPlayerEntry> loadEnabledPlayers() {
        List<DataManager.EnabledPlayerEntry> entries = new ArrayList<>();
        if (dataSource == null) return entries;
        // Excludes only rows whose features and inventory_data are both null while updated_at is
        // set; every other row, including rows with no features, becomes an entry.
        String sql = "SELECT uuid, name, features FROM taltevex_players" +
                " WHERE NOT (features IS NULL AND inventory_data IS NULL AND " +
                "updated_at IS NOT NULL)";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String uuid = rs.getString("uuid");
                String name = rs.getString("name");
                String json = rs.getString("features");
                DataManager.EnabledPlayerEntry entry;
                if (json != null && !json.isEmpty()) {
                    // The stored JSON is read first, then uuid and name are overwritten from the
                    // columns, so the column values win over whatever the JSON holds.
                    entry = mapper.readValue(json, DataManager.EnabledPlayerEntry.class);
                    entry.setUuid(uuid);
                    entry.setName(name);
                } else {
                    // A null or empty features column yields a bare entry that carries only uuid
                    // and name.
                    entry = new DataManager.EnabledPlayerEntry(uuid, name);
                }
                entries.add(entry);
            }
        } catch (Exception e) {
            // Any failure, including one malformed features value, ends the loop, and the entries
            // read up to that point are still returned.
            plugin.getLogger().log(Level.SEVERE, "Failed to load enabled players from MySQL", e);
        }
        return entries;
    }

    @Override
    public void saveEnabledPlayer(DataManager.EnabledPlayerEntry player, Collection<DataManager.EnabledPlayerEntry> all) {
        if (dataSource == null) return;
        // This upsert binds the same values twice: parameters 1 to 4 feed the INSERT and 5 to 7
        // feed the UPDATE branch; the updated_at expressions are SQL fragments supplied by the
        // helper and pasted into the statement.
        String sql = "INSERT INTO taltevex_players (uuid, name, features, last_updated, " +
                "updated_at) VALUES (?, ?, ?, ?, " + queries.getNowMillisExpression() + ") " +
                "ON DUPLICATE KEY UPDATE name = ?, features = ?, last_updated = ?, " +
                "updated_at = " + queries.getUpdatedAtUpsertExpression();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The whole entry, uuid and name included, is serialized into features; on load those
            // two values are taken from the columns instead.
            String json = mapper.writeValueAsString(player);
            long now = System.currentTimeMillis();
            stmt.setString(1, player.getUuid());
            stmt.setString(2, player.getName());
            stmt.setString(3, json);
            stmt.setLong(4, now);
            stmt.setString(5, player.getName());
            stmt.setString(6, json);
            stmt.setLong(7, now);
            stmt.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save player to MySQL: " + player.getName(), e);
        }
    }

    @Override
    public void saveEnabledPlayers(Collection<DataManager.EnabledPlayerEntry> players) {
        if (dataSource == null) return;
        String sql = "INSERT INTO taltevex_players (uuid, name, features, last_updated, " +
                "updated_at) VALUES (?, ?, ?, ?, " + queries.getNowMillisExpression() + ") " +
                "ON DUPLICATE KEY UPDATE name = ?, features = ?, last_updated = ?, " +
                "updated_at = " + queries.getUpdatedAtUpsertExpression();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // One timestamp is taken for the whole batch, so every player saved in this call gets
            // the same last_updated.
            long now = System.currentTimeMillis();
            for (DataManager.EnabledPlayerEntry player : players) {
                String json = mapper.writeValueAsString(player);
                stmt.setString(1, player.getUuid());
                stmt.setString(2, player.getName());
                stmt.setString(3, json);
                stmt.setLong(4, now);
                stmt.setString(5, player.getName());
                stmt.setString(6, json);
                stmt.setLong(7, now);
                stmt.addBatch();
            }
            // The batch is sent only after every player has been serialized; if serializing any
            // one player throws, no rows are written.
            stmt.executeBatch();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to bulk save players to MySQL", e);
        }
    }

    @Override
    public void deleteEnabledPlayer(UUID uuid, Collection<DataManager.EnabledPlayerEntry> remaining) {
        if (dataSource == null) return;
        // Deletes the whole row, inventory included, unlike deleteInventoryData, which only clears
        // the inventory column.
        String sql = "DELETE FROM taltevex_players WHERE uuid = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to delete player from MySQL: " + uuid, e);
        }
    }

    @Override
    public InventoryData loadInventoryData(UUID playerUuid) {
        // Returns null when storage is unavailable, when no row exists, when the JSON is null or
        // empty, or when loading fails, so callers cannot tell these cases apart.
        if (dataSource == null) return null;
        String sql = "SELECT inventory_data FROM taltevex_players WHERE uuid = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String json = rs.getString("inventory_data");
                    if (json != null && !json.isEmpty()) {
                        return mapper.readValue(json, InventoryData.class);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to load inventory data for " + playerUuid, e);
        }
        return null;
    }

    @Override
    public Map<UUID, InventoryData> loadInventoryData(Collection<UUID> playerUuids) {
        Map<UUID, InventoryData> result = new HashMap<>();
        // An empty request returns an empty map without running a query.
        if (dataSource == null || playerUuids.isEmpty()) return result;

        // Load all inventory data and filter in memory
        String sql = "SELECT uuid, inventory_data FROM taltevex_players" +
                     " WHERE inventory_data IS NOT NULL";

        Set<String> requestedUuids = new HashSet<>();
        for (UUID uuid : playerUuids) {
            requestedUuids.add(uuid.toString());
        }

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Asks the driver to fetch rows 200 at a time while the full-table scan runs.
            stmt.setFetchSize(200);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String uuidStr = rs.getString("uuid");
                    String json = rs.getString("inventory_data");

                    // Match record against the requested set in memory.
                    if (uuidStr != null && requestedUuids.contains(uuidStr) && json != null && !json.isEmpty()) {
                        // A bad JSON value is logged and skipped for that player alone, and the
                        // loop continues with the next row.
                        try {
                            result.put(UUID.fromString(uuidStr), mapper.readValue(json, InventoryData.class));
                        } catch (Exception e) {
                            plugin.getLogger().log(Level.WARNING, "Failed to read inventory data for " + uuidStr, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only connection or query failures get here; whatever was already collected in result
            // is discarded, and the interface's default per-player loading is used instead.
            plugin.getLogger().log(Level.WARNING, "Bulk load failed, loading players one by one", e);

            // Fallback: load one by one
            return Storage.super.loadInventoryData(playerUuids);
        }

        return result;
    }

    @Override
    public void saveInventoryData(InventoryData data) {
        // A null data object or one without a player UUID is ignored without logging.
        if (dataSource == null || data == null || data.getPlayerUuid() == null) return;
        try {
            // The write SQL lives in the helper; any exception it throws is logged here and not
            // passed to the caller.
            queries.saveInventoryData(data);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save inventory data to MySQL", e);
        }
    }

    @Override
    public void deleteInventoryData(UUID playerUuid) {
        if (dataSource == null) return;
        // Keeps the row and its features and clears only the inventory; an unknown UUID updates
        // zero rows and is not reported.
        String sql = "UPDATE taltevex_players SET inventory_data = NULL WHERE uuid = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to clear inventory data", e);
        }
    }

    @Override
    public boolean supportsNetwork() {
        // Reports network support, which the row-metadata, online and tombstone methods below
        // provide through the helper.
        return true;
    }

    @Override
    public void setNetworkServer(String serverName) {
        // Checks the helper rather than dataSource, so the server name is still passed on when
        // init created the helper but then failed.
        if (queries != null) {
            queries.setServerName(serverName);
        }
    }

    @Override
    public List<RowMeta> loadRowMeta(long managedMaxUpdatedAt, String excludeServer, int pageSize) throws Exception {
        if (dataSource == null) {
            return List.of();
        }
        return queries.fetchRowMetaPage(managedMaxUpdatedAt, excludeServer, pageSize);
    }

    @Override
    public List<NetworkRow> loadNetworkRows(Collection<UUID> uuids) throws Exception {
        if (dataSource == null || uuids.isEmpty()) {
            return List.of();
        }
        return queries.fetchNetworkRows(uuids);
    }

    @Override
    public void setOnline(UUID uuid) throws Exception {
        if (dataSource != null) {
            // Online tracking runs through the helper and is skipped when the pool is unavailable.
            queries.markOnline(uuid);
        }
    }

    @Override
    public void markServerOffline() throws Exception {
        if (dataSource != null) {
            // The helper clears the online rows this server owns; nothing happens when the pool is
            // unavailable.
            queries.clearOwnedOnlineRows();
        }
    }

    @Override
    public void tombstonePlayer(UUID uuid) throws Exception {
        if (dataSource != null) {
            // Tombstoning goes through the helper's markOffline call rather than deleting the row.
            queries.markOffline(uuid);
        }
    }

    @Override
    public int purgeTombstones(long olderThanMs) throws Exception {
        // Returns 0 when unavailable; otherwise returns the count from the helper's delete of rows
        // older than the given age.
        return dataSource == null ? 0 : queries.deleteStalePlayers(olderThanMs);
    }

    @Override
    public boolean isAvailable() {
        // Also reports false after shutdown, because shutdown closes the pool but leaves the field
        // set.
        return dataSource != null && !dataSource.isClosed();
    }

    @Override
    public void saveTransaction(Transaction transaction) {
        if (dataSource == null) return;
        // The id column is AUTO_INCREMENT, so only the nine data columns are bound, in table
        // order.
        String sql = "INSERT INTO taltevex_transactions (timestamp, player_name, player_uuid, type, material, amount, price, success, message) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, transaction.timestamp);
            stmt.setString(2, transaction.playerName);
            stmt.setString(3, transaction.playerUuid.toString());
            stmt.setString(4, transaction.type);
            stmt.setString(5, transaction.material);
            stmt.setInt(6, transaction.amount);
            stmt.setDouble(7, transaction.price);
            stmt.setBoolean(8, transaction.success);
            stmt.setString(9, transaction.message);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save transaction to MySQL", e);
        }
    }

    @Override
    public List<Transaction> loadTransactions(int limit) {
        List<Transaction> transactions = new ArrayList<>();
        if (dataSource == null) return transactions;
        // Newest rows come first, up to limit; a row whose player_uuid is not a valid UUID string
        // makes UUID.fromString throw, which ends the read, and the rows gathered so far are
        // returned.
        String sql = "SELECT * FROM taltevex_transactions ORDER BY timestamp DESC LIMIT ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, limit);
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
            plugin.getLogger().log(Level.WARNING, "Failed to load transactions from MySQL", e);
        }
        return transactions;
    }

    @Override
    public List<Transaction> loadPlayerTransactions(UUID playerUuid, int limit) {
        List<Transaction> transactions = new ArrayList<>();
        if (dataSource == null) return transactions;
        // Same row mapping as loadTransactions, filtered by the player's UUID string.
        String sql = "SELECT * FROM taltevex_transactions WHERE player_uuid = ? ORDER BY timestamp DESC LIMIT ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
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
            plugin.getLogger().log(Level.WARNING, "Failed to load player transactions from MySQL", e);
        }
        return transactions;
    }

    @FunctionalInterface
    public interface ConnectionCallback {
        void run(Connection conn) throws SQLException;
    }
}
