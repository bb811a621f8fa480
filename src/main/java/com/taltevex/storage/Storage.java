/*
 * Persistence contract for enabled-player entries, per-player inventory data and transaction logs,
 * with init and shutdown for lifecycle. Several write methods also receive the in-memory
 * collection of active players alongside the change itself. Network features are opt-in: their
 * defaults report no support, do nothing, or return empty lists and zero, so a backend that keeps
 * supportsNetwork false needs none of them.
 */
package com.taltevex.storage;

import com.taltevex.data.DataManager;
import com.taltevex.data.InventoryData;
import com.taltevex.store.Transaction;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface Storage {
  void init();

  void shutdown();

  Collection<DataManager.EnabledPlayerEntry> loadEnabledPlayers();

  void saveEnabledPlayer(
      DataManager.EnabledPlayerEntry entry, Collection<DataManager.EnabledPlayerEntry> inMemoryActive);

  void saveEnabledPlayers(Collection<DataManager.EnabledPlayerEntry> activePlayers);

  void deleteEnabledPlayer(UUID playerUuid, Collection<DataManager.EnabledPlayerEntry> activePlayers);

  InventoryData loadInventoryData(UUID playerUuid);

  /**
   * Loads each player in turn through the single-player overload; players whose load returns null
   * are left out, so the map can hold fewer keys than the input, and an empty input gives an empty
   * map.
   */
  default Map<UUID, InventoryData> loadInventoryData(Collection<UUID> playerUuids) {
    Map<UUID, InventoryData> result = new HashMap<>();
    for (UUID playerUuid : playerUuids) {
      InventoryData data = loadInventoryData(playerUuid);
      if (data != null) {
        result.put(playerUuid, data);
      }
    }
    return result;
  }

  void saveInventoryData(InventoryData inventoryData);

  void deleteInventoryData(UUID playerUuid);

  boolean isAvailable();

  void saveTransaction(Transaction transaction);

  List<Transaction> loadTransactions(int limit);

  List<Transaction> loadPlayerTransactions(UUID playerUuid, int limit);

  default boolean supportsNetwork() { return false; }

  default void setNetworkServer(String serverName) { }

  /**
   * The default reads nothing and returns an empty list whatever time, server filter or limit is
   * given.
   */
  default List<RowMeta> loadRowMeta(long sinceEpochMilli, String includeServerName, int limit)
      throws Exception { return Collections.emptyList(); }

  default List<NetworkRow> loadNetworkRows(Collection<UUID> playerUuids) throws Exception {
    return Collections.emptyList();
  }

  default void setOnline(UUID playerUuid) throws Exception { }

  default void markServerOffline() throws Exception { }

  default void tombstonePlayer(UUID playerUuid) throws Exception { }

  /**
   * The default deletes nothing and reports zero rows purged.
   */
  default int purgeTombstones(long olderThanEpochMilli) throws Exception { return 0; }

  /**
   * Light per-row status returned by loadRowMeta; unlike NetworkRow it carries no entry or
   * inventory data.
   */
  record RowMeta(UUID uuid, String id, long updatedAt, boolean online, String serverName, boolean disabled) {}

  record NetworkRow(UUID uuid, String name, DataManager.EnabledPlayerEntry entry,
                    InventoryData data, long updatedAt, boolean online, String serverName) {}
}
