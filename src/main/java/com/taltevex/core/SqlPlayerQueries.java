/*
 * Runs the player-table SQL for either PostgreSQL or MySQL, chosen once by the postgres flag, and
 * takes a fresh connection from the DataSource for each call. The constructor fixes the
 * database-clock and updated_at fragments that every write embeds, so each write pushes updated_at
 * strictly forward, and it registers a mixin on the mapper used for the JSON columns. ensureSchema
 * upgrades older tables and builds the (updated_at, uuid) index that fetchRowMetaPage pages over,
 * while fetchNetworkRows loads full rows by UUID. Presence and inventory writes bind whatever
 * serverName holds at call time, which is null until setServerName is called.
 */
package com.taltevex.core;

import com.taltevex.data.DataManager;
import com.taltevex.data.InventoryData;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltevex.storage.Storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The dialect-specific SQL for the shared {@code taltevex_players} table:
 * schema upgrades, presence and inventory updates, and the batched reads.
 */
final class SqlPlayerQueries {

    /**
     * Concatenated into every statement rather than bound, since JDBC parameters cannot stand for
     * table names.
     */
    static final String TABLE_NAME = "taltevex_players";
    // Maximum number of UUIDs bound in one IN query.
    private static final int BATCH_SIZE = 100;

    /** Predicate for cleared rows (no features, no inventory, but a timestamp). */
    static final String STALE_PLAYER_CONDITION =
            "features IS NULL AND inventory_data IS NULL AND updated_at IS NOT NULL";

    private final DataSource dataSource;
    private final ObjectMapper mapper;
    private final Logger logger;
    /**
     * Chooses the dialect for the clock expression, schema upgrade, keyset comparison and upsert
     * expression.
     */
    private final boolean postgres;
    /**
     * SQL text evaluated by the database, so all timestamps it produces come from one clock
     * regardless of which server writes.
     */
    private final String nowMillisExpression;
    /**
     * Embedded verbatim in the UPDATE statements; the constructor derives it from
     * nowMillisExpression.
     */
    private final String updatedAtExpression;

    // Server name stamped on writes. When set, inventory writes only touch rows
    // that are offline, unowned or owned by this server.
    private volatile String serverName;

    SqlPlayerQueries(DataSource dataSource, ObjectMapper mapper, Logger logger, boolean postgres) {
        this.dataSource = dataSource;
        this.mapper = mapper;
        this.logger = logger;
        this.postgres = postgres;

        // Current epoch milliseconds taken from the database clock.
        this.nowMillisExpression = postgres
                ? "CAST(EXTRACT(EPOCH FROM clock_timestamp()) * 1000 AS BIGINT)"
                : "(TIMESTAMPDIFF(MICROSECOND, '1970-01-01 00:00:00', UTC_TIMESTAMP(6)) DIV 1000)";

        // Strictly advances updated_at on every write (GREATEST(prev + 1, now)).
        this.updatedAtExpression = "GREATEST(COALESCE(updated_at, 0) + 1, " + nowMillisExpression + ")";
        // JsonIgnoreProperties on the mixin makes this mapper instance skip the "server" property
        // of InventoryData when writing and when reading, for every later use of the same mapper.
        mapper.addMixIn(InventoryData.class, InventoryDataMixin.class);
    }

    /**
     * Held in a volatile field, so a name set on one thread is seen by queries on other threads;
     * each method reads it when it runs.
     */
    void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Returned so other SQL can compare against the same database clock that stamps updated_at.
     */
    String getNowMillisExpression() {
        return nowMillisExpression;
    }

    /**
     * For a PostgreSQL upsert the existing row is named by the table and the proposed value by
     * EXCLUDED. For example, an existing 5000 with a proposed 4990 gives 5001, and a proposed 6000
     * gives 6000. MySQL gets the plain updatedAtExpression.
     */
    String getUpdatedAtUpsertExpression() {
        return postgres
                ? "GREATEST(COALESCE(taltevex_players.updated_at, 0) + 1, EXCLUDED.updated_at)"
                : updatedAtExpression;
    }

    /**
     * Adds the incremental-sync columns to existing tables and creates the
     * composite index backing the (updated_at, uuid) keyset reads. PostgreSQL
     * relies on IF NOT EXISTS; MySQL checks information_schema for the index first.
     */
    void ensureSchema() {
        // Names are lowercased so the check against the lowercase names below does not depend on
        // how the driver reports their case.
        Set<String> columns = new HashSet<>();
        // WHERE 1 = 0 returns no rows but still carries the column metadata.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT * FROM " + TABLE_NAME + " WHERE 1 = 0");
             ResultSet rows = statement.executeQuery()) {
            ResultSetMetaData meta = rows.getMetaData();
            // JDBC column indexes start at 1.
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnName(i).toLowerCase(Locale.ROOT));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to read the players table columns", e);
            // Without the column list the upgrade is skipped.
            return;
        }

        // Only PostgreSQL gets IF NOT EXISTS; on MySQL the column check here and indexExists keep
        // the statements from being repeated.
        String ifNotExists = postgres ? "IF NOT EXISTS " : "";
        // Existing rows get FALSE for online through the NOT NULL DEFAULT FALSE clause, while
        // updated_at and server_name start as NULL.
        for (String[] column : new String[][]{
                {"updated_at", "BIGINT NULL"},
                {"server_name", "VARCHAR(64) NULL"},
                {"online", "BOOLEAN NOT NULL DEFAULT FALSE"}
        }) {
            // A failed ALTER is only logged, so the remaining columns and the index are still
            // attempted.
            if (!columns.contains(column[0])) {
                executeSchemaStatement("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ifNotExists
                        + column[0] + " " + column[1]);
            }
        }

        // The index order matches the ORDER BY updated_at, uuid and the keyset predicate in
        // fetchRowMetaPage.
        String indexStatement = "CREATE INDEX " + ifNotExists + IDX_UPDATED + " ON "
                + TABLE_NAME + " (updated_at, uuid)";
        if (postgres) {
            executeSchemaStatement(indexStatement);
        } else if (!indexExists(IDX_UPDATED)) {
            executeSchemaStatement(indexStatement);
        }
    }

    private static final String IDX_UPDATED = "idx_taltevex_players_updated";

    /**
     * The lookup is limited to the connection's current schema through DATABASE(), and a single
     * matching row is enough.
     */
    private boolean indexExists(String indexName) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT 1 FROM information_schema.statistics WHERE table_schema = DATABASE()"
                             + " AND table_name = ? AND index_name = ? LIMIT 1")) {
            statement.setString(1, TABLE_NAME);
            statement.setString(2, indexName);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next();
            }
        } catch (SQLException e) {
            // An unreadable information_schema counts as a missing index.
            return false;
        }
    }

    /**
     * Each schema statement runs on its own connection; a failure is logged at WARNING and
     * swallowed, so one bad step never stops ensureSchema.
     */
    private void executeSchemaStatement(String sql) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.execute();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Schema upgrade step failed (" + sql + "): " + e.getMessage());
        }
    }

    /** Stores the inventory snapshot of the player. */
    void saveInventoryData(InventoryData data) throws Exception {
        // serverName is read once, so the SQL shape and the bound values agree even if
        // setServerName runs concurrently. Without a name the guard is left out and only the uuid
        // has to match. With one, a row that is online on another server (online TRUE, server_name
        // "b", this server "a") is left unchanged, and no error is raised.
        String server = this.serverName;
        // With a server name set, only rows that have features and are offline,
        // unowned or owned by this server are updated.
        String sql = "UPDATE " + TABLE_NAME + " SET inventory_data = ?, last_updated = ?,"
                + " updated_at = " + updatedAtExpression + ", server_name = ?, online = ? WHERE uuid = ?"
                + (server != null ? " AND features IS NOT NULL"
                    + " AND (online = FALSE OR server_name IS NULL OR server_name = ?)" : "");
        // This is an UPDATE only, so no row is created for a uuid that is not already stored.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // The mapper carries the mixin, so the stored JSON omits the "server" property.
            statement.setString(1, mapper.writeValueAsString(data));
            // last_updated comes from the JVM clock, while updated_at comes from the database
            // clock through updatedAtExpression.
            statement.setLong(2, System.currentTimeMillis());
            statement.setString(3, server);
            statement.setBoolean(4, data.isOnline());
            statement.setString(5, data.getPlayerUuid());
            // The sixth parameter exists only when the guard was appended above.
            if (server != null) statement.setString(6, server);
            statement.executeUpdate();
        }
    }

    /** Marks the player as online on this server. */
    void markOnline(UUID uuid) throws SQLException {
        // Rows without features, such as those cleared by markOffline, stay offline. A null
        // serverName stores server_name as NULL.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + TABLE_NAME + " SET online = TRUE, server_name = ?,"
                             + " updated_at = " + updatedAtExpression + " WHERE uuid = ? AND features IS NOT NULL")) {
            statement.setString(1, serverName);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        }
    }

    /** Marks every row this server holds online as offline. */
    void clearOwnedOnlineRows() throws SQLException {
        // With serverName null, "server_name = NULL" never matches, so nothing is updated. Each
        // row that is changed also gets a higher updated_at, so keyset readers see the change.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + TABLE_NAME + " SET online = FALSE, updated_at = " + updatedAtExpression
                             + " WHERE server_name = ? AND online = TRUE")) {
            statement.setString(1, serverName);
            statement.executeUpdate();
        }
    }

    /** Clears the player's features and inventory and marks the row offline. */
    void markOffline(UUID uuid) throws SQLException {
        // No features condition applies here. Because updated_at ends up non-null, the row
        // afterwards matches STALE_PLAYER_CONDITION and becomes eligible for deleteStalePlayers.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + TABLE_NAME + " SET features = NULL, inventory_data = NULL,"
                             + " online = FALSE, server_name = ?, last_updated = ?, updated_at = "
                             + updatedAtExpression + " WHERE uuid = ?")) {
            statement.setString(1, serverName);
            statement.setLong(2, System.currentTimeMillis());
            statement.setString(3, uuid.toString());
            statement.executeUpdate();
        }
    }

    /** Deletes cleared rows whose updated_at is more than the given milliseconds old. */
    int deleteStalePlayers(long olderThan) throws SQLException {
        // olderThan is in milliseconds and the cutoff uses the database clock. For example, with
        // now at 1,000,000 and olderThan at 600,000, cleared rows whose updated_at is below
        // 400,000 are deleted. The method returns the number of rows deleted.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM " + TABLE_NAME + " WHERE " + STALE_PLAYER_CONDITION
                             + " AND updated_at < " + nowMillisExpression + " - ?")) {
            statement.setLong(1, olderThan);
            return statement.executeUpdate();
        }
    }

    /**
     * One keyset page of rows after (cursorUpdatedAt, cursorUuid), without the JSON
     * columns. MySQL spells the row comparison out as a tie-break.
     */
    List<Storage.RowMeta> fetchRowMetaPage(long cursorUpdatedAt, String cursorUuid, int limit) throws SQLException {
        List<Storage.RowMeta> rows = new ArrayList<>();
        // The two forms select the same rows. For a cursor of (500, "b"), row (500, "a") is
        // skipped, while (500, "c") and (501, "a") are returned. The uuid comparison is on the
        // stored text.
        String keyset = postgres
                ? "(updated_at, uuid) > (?, ?)"
                : "(updated_at > ? OR (updated_at = ? AND uuid > ?))";
        // The fifth column flags cleared rows in the database, so no JSON has to be transferred.
        String sql = "SELECT uuid, updated_at, online, server_name, "
                + "CASE WHEN " + STALE_PLAYER_CONDITION + " THEN 1 ELSE 0 END FROM " + TABLE_NAME
                + " WHERE " + keyset + " ORDER BY updated_at, uuid LIMIT ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            int index = 1;
            statement.setLong(index++, cursorUpdatedAt);
            // The MySQL form repeats cursorUpdatedAt, which shifts the uuid and limit parameters
            // one place later.
            if (!postgres) statement.setLong(index++, cursorUpdatedAt);
            statement.setString(index++, cursorUuid);
            statement.setInt(index, limit);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    String rawUuid = result.getString(1);
                    UUID uuid = parseUuid(rawUuid);
                    if (uuid == null) {
                        // Keyset-only meta so the cursor still advances past the row.
                        rows.add(new Storage.RowMeta(null, rawUuid, result.getLong(2), false, null, false));
                        continue;
                    }
                    rows.add(new Storage.RowMeta(uuid, rawUuid, result.getLong(2),
                            result.getBoolean(3), result.getString(4), result.getInt(5) == 1));
                }
            }
        }
        return rows;
    }

    /** Reads the rows of the given players in batches of {@link #BATCH_SIZE}. */
    List<Storage.NetworkRow> fetchNetworkRows(Collection<UUID> uuids) throws SQLException {
        // The collection is copied into a list so subList can slice it; for example, 250 uuids run
        // as batches of 100, 100 and 50 on one connection. Empty input runs no query and returns
        // an empty list.
        List<Storage.NetworkRow> rows = new ArrayList<>(uuids.size());
        List<UUID> pending = new ArrayList<>(uuids);
        try (Connection connection = dataSource.getConnection()) {
            for (int offset = 0; offset < pending.size(); offset += BATCH_SIZE) {
                List<UUID> batch = pending.subList(offset, Math.min(pending.size(), offset + BATCH_SIZE));
                // The IN list gets exactly as many placeholders as the batch holds, so the last,
                // shorter batch needs no padding.
                StringBuilder sql = new StringBuilder("SELECT uuid, name, features, inventory_data, updated_at, online, server_name FROM ")
                        .append(TABLE_NAME).append(" WHERE uuid IN (");
                for (int i = 0; i < batch.size(); i++) {
                    sql.append(i == 0 ? "?" : ", ?");
                }
                sql.append(')');
                try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                    for (int i = 0; i < batch.size(); i++) {
                        statement.setString(i + 1, batch.get(i).toString());
                    }
                    try (ResultSet result = statement.executeQuery()) {
                        while (result.next()) {
                            Storage.NetworkRow row = readNetworkRow(result);
                            // Unreadable rows are dropped, and uuids with no stored row produce
                            // nothing, so the result can hold fewer rows than were asked for.
                            if (row != null) {
                                rows.add(row);
                            }
                        }
                    }
                }
            }
        }
        return rows;
    }

    /** Builds a row from the current result; null when the uuid or the JSON cannot be read. */
    private Storage.NetworkRow readNetworkRow(ResultSet result) throws SQLException {
        // All columns are read before any parsing, so a JSON failure still leaves rawUuid
        // available for the warning.
        String rawUuid = result.getString("uuid");
        UUID uuid = parseUuid(rawUuid);
        if (uuid == null) {
            return null;
        }
        String name = result.getString("name");
        String featuresJson = result.getString("features");
        String inventoryJson = result.getString("inventory_data");
        // Under JDBC, SQL NULL comes back as 0 from getLong and as false from getBoolean.
        long updatedAt = result.getLong("updated_at");
        boolean online = result.getBoolean("online");
        String serverName = result.getString("server_name");

        try {
            DataManager.EnabledPlayerEntry enabled = null;
            // NULL or empty features leave enabled null, and inventory is then never parsed, so a
            // cleared row yields a NetworkRow with neither entry nor inventory.
            if (featuresJson != null && !featuresJson.isEmpty()) {
                enabled = mapper.readValue(featuresJson, DataManager.EnabledPlayerEntry.class);
                // The uuid and name come from the row's columns rather than from the features
                // JSON.
                enabled.setUuid(rawUuid);
                enabled.setName(name);
            }

            InventoryData inventory = null;
            if (enabled != null && inventoryJson != null && !inventoryJson.isEmpty()) {
                inventory = mapper.readValue(inventoryJson, InventoryData.class);
            }

            return new Storage.NetworkRow(uuid, name, enabled, inventory, updatedAt, online, serverName);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Skipping unreadable row of " + rawUuid + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null both for a NULL column and for text that UUID.fromString rejects.
     */
    private static UUID parseUuid(String raw) {
        try {
            return raw != null ? UUID.fromString(raw) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Mapper mixin that ignores the stored {@code server} property of InventoryData. */
    @JsonIgnoreProperties("server")
    abstract static class InventoryDataMixin {
    }
}
