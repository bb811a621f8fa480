/*
 * Persists plugin data as JSON files: one file per player inventory under a "data" subfolder, a
 * single wrapper file for the enabled-player list, and a transaction ledger capped at its newest
 * 1000 entries. Every save serialises with the shared mapper and writes at call time through
 * writeJson, which is why shutdown has nothing to do. Inventory saves lock per player,
 * enabled-player saves lock the instance, and ledger appends lock transactionLock; loads take no
 * lock. Read failures are logged and turn into null or empty results instead of exceptions.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.data.DataManager;
import com.taltevex.data.InventoryData;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.taltevex.storage.Storage;
import com.taltevex.store.Transaction;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public class JsonStorage implements Storage {

    private static final String JSON_SUFFIX = ".json";

    private final TalteVexPlugin plugin;
    private final ObjectMapper mapper;
    private final File dataDir;
    private final File enabledPlayersFile;

    /**
     * Guards the ledger's read-modify-write in appendTransaction, so two concurrent appends cannot
     * both read the same old list and one overwrite the other's new entry.
     */
    private final Object transactionLock = new Object();

    // Per-player locks for fine-grained concurrency
    private final java.util.Map<String, Object> playerLocks = new java.util.concurrent.ConcurrentHashMap<>();

    public JsonStorage(TalteVexPlugin plugin) {
        this.plugin = plugin;
        this.mapper = new ObjectMapper();
        // Pretty-prints every file this class writes, the ledger included.
        this.mapper.enable(SerializationFeature.INDENT_OUTPUT);
        this.dataDir = new File(plugin.getDataFolder(), "data");
        this.enabledPlayersFile = new File(plugin.getDataFolder(), "enabled-players.json");
    }

    @Override
    public void init() {
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
    }

    @Override
    public void shutdown() {
        // Nothing to flush — every write goes to disk immediately.
    }

    @Override
    public Collection<DataManager.EnabledPlayerEntry> loadEnabledPlayers() {
        // A missing or zero-length file means nothing has been saved yet, so the empty list is
        // returned without handing empty input to the parser.
        if (!enabledPlayersFile.exists() || enabledPlayersFile.length() == 0) {
            return Collections.emptyList();
        }
        try {
            // The file holds a wrapper object rather than a bare array, and its list is returned
            // directly.
            DataManager.EnabledPlayersFile file = mapper.readValue(enabledPlayersFile,
                    DataManager.EnabledPlayersFile.class);
            // The players list may be missing from the file
            if (file.getPlayers() != null) {
                return file.getPlayers();
            }
        } catch (Exception e) {
            // Don't fail — fall back to an empty list.
            plugin.getLogger()
                    .log(java.util.logging.Level.WARNING,
                            "Failed to load enabled players (file might be corrupt): " + e.getMessage());
        }
        return Collections.emptyList();
    }

    @Override
    public void saveEnabledPlayer(DataManager.EnabledPlayerEntry entry,
            Collection<DataManager.EnabledPlayerEntry> currentPlayers) {
        // The entry argument is ignored and the whole file is rewritten from currentPlayers, so
        // the caller must pass a collection that already contains the entry.
        saveEnabledPlayers(currentPlayers);
    }

    @Override
    public void deleteEnabledPlayer(UUID uuid, Collection<DataManager.EnabledPlayerEntry> remainingPlayers) {
        // As with saving, the file is rebuilt from the remaining players alone, so the caller must
        // already have removed the uuid's entry.
        saveEnabledPlayers(remainingPlayers);
    }

    /**
     * Synchronised on the instance, and both single-entry methods above funnel here, so whole-file
     * rewrites never interleave.
     */
    @Override
    public synchronized void saveEnabledPlayers(Collection<DataManager.EnabledPlayerEntry> players) {
        try {
            java.util.List<DataManager.EnabledPlayerEntry> list = new java.util.ArrayList<>(players);
            DataManager.EnabledPlayersFile wrapper = new DataManager.EnabledPlayersFile(list);
            writeJson(enabledPlayersFile, wrapper);
        } catch (Exception e) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Failed to save enabled players", e);
        }
    }

    @Override
    public InventoryData loadInventoryData(UUID uuid) {
        // The name is the UUID string plus ".json", the same scheme save and delete use, so all
        // three touch one file per player.
        File file = new File(dataDir, uuid.toString() + JSON_SUFFIX);
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        try {
            return mapper.readValue(file, InventoryData.class);
        } catch (Exception e) {
            plugin.getLogger().log(java.util.logging.Level.WARNING,
                    "Failed to load data for " + uuid + " (file might be corrupt): " + e.getMessage());
            return null;
        }
    }

    @Override
    public void saveInventoryData(InventoryData data) {
        // Without a UUID there is no file name, so such records are skipped without logging.
        if (data == null || data.getPlayerUuid() == null) {
            return;
        }
        File file = new File(dataDir, data.getPlayerUuid() + JSON_SUFFIX);
        try {
            // Fine-grained lock for this specific player
            Object lock = playerLocks.computeIfAbsent(data.getPlayerUuid(), k -> new Object());
            synchronized (lock) {
                writeJson(file, data);
            }
        } catch (Exception e) {
            plugin.getLogger().log(java.util.logging.Level.WARNING,
                    "Failed to save data for " + data.getPlayerUuid(), e);
        }
    }

    @Override
    public void deleteInventoryData(UUID uuid) {
        File file = new File(dataDir, uuid.toString() + JSON_SUFFIX);
        // When the file is already gone this does nothing and logs nothing.
        if (file.exists()) {
            try {
                java.nio.file.Files.deleteIfExists(file.toPath());
            } catch (java.io.IOException e) {
                plugin.getLogger().log(java.util.logging.Level.WARNING, "Failed to delete data for " + uuid, e);
            }
        }
    }

    @Override
    public boolean isAvailable() {
        // Try to create the data directory if it doesn't exist — if the data folder
        // itself is not writable this method returns false.
        return dataDir.exists() || dataDir.mkdirs();
    }

    private File transactionsFile() {
        return new File(plugin.getDataFolder(), "transactions.json");
    }

    @Override
    public void saveTransaction(Transaction tx) {
        synchronized (transactionLock) {
            appendTransaction(tx);
        }
    }

    private void writeJson(File target, Object value) throws java.io.IOException {
        FileUtils.writeString(target.toPath(), mapper.writeValueAsString(value));
    }

    private void appendTransaction(Transaction tx) {
        File file = transactionsFile();
        java.util.List<Transaction> all = new java.util.ArrayList<>();
        // The whole ledger is read and rewritten on each append, so the cost of an append grows
        // with the ledger, up to the cap.
        if (file.exists() && file.length() > 0) {
            try {
                Transaction[] arr = mapper.readValue(file, Transaction[].class);
                if (arr != null)
                    for (Transaction t : arr)
                        all.add(t);
            } catch (Exception e) {
                // Try to move the corrupt file aside before a fresh ledger is written below.
                File backup = new File(file.getParentFile(),
                        "transactions.corrupt-" + System.currentTimeMillis() + JSON_SUFFIX);
                // The millisecond timestamp in the backup name keeps repeated corruptions from
                // overwriting earlier backups; if the rename fails, the write below still replaces
                // the unreadable file with a ledger holding only the new entry.
                boolean moved = file.renameTo(backup);
                plugin.getLogger().log(java.util.logging.Level.SEVERE,
                        "transactions.json is unreadable" + (moved ? "; moved to " + backup.getName() : "") + ": "
                                + e.getMessage());
            }
        }
        all.add(tx);
        // Keeps the newest 1000 in order: with 1000 stored plus the new one, subList(1, 1001)
        // drops only the oldest entry.
        if (all.size() > 1000)
            all = all.subList(all.size() - 1000, all.size());
        try {
            writeJson(file, all);
        } catch (Exception e) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Failed to save transaction to JSON", e);
        }
    }

    @Override
    public java.util.List<Transaction> loadTransactions(int limit) {
        File file = transactionsFile();
        java.util.List<Transaction> result = new java.util.ArrayList<>();
        if (!file.exists() || file.length() == 0)
            return result;
        try {
            Transaction[] arr = mapper.readValue(file, Transaction[].class);
            if (arr != null) {
                // Appends go to the end of the array, so walking backwards returns newest first;
                // the size check follows the add, so even a limit of 0 or less yields one entry
                // from a non-empty ledger.
                for (int i = arr.length - 1; i >= 0; i--) {
                    result.add(arr[i]);
                    if (result.size() >= limit)
                        break;
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(java.util.logging.Level.WARNING, "Failed to load transactions: " + e.getMessage());
        }
        return result;
    }

    @Override
    public java.util.List<Transaction> loadPlayerTransactions(UUID playerUuid, int limit) {
        File file = transactionsFile();
        java.util.List<Transaction> result = new java.util.ArrayList<>();
        if (!file.exists() || file.length() == 0)
            return result;
        try {
            Transaction[] arr = mapper.readValue(file, Transaction[].class);
            if (arr != null) {
                for (int i = arr.length - 1; i >= 0; i--) {
                    // The same newest-first walk, except only this player's transactions are added
                    // and count toward the limit.
                    if (arr[i].playerUuid.equals(playerUuid)) {
                        result.add(arr[i]);
                        if (result.size() >= limit)
                            break;
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(java.util.logging.Level.WARNING,
                    "Failed to load player transactions: " + e.getMessage());
        }
        return result;
    }
}
