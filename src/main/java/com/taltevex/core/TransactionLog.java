/*
 * Records each store transaction in three places: at the front of an in-memory deque trimmed to a
 * configured size, in persistent storage through an asynchronous task, and as a line in an
 * append-only log file. Settings come from store.yml once at construction, which also opens the
 * file and preloads stored transactions into the deque. getRecent and getSummary read only the
 * in-memory deque, and close releases the file.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.store.Transaction;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists store transactions and maintains a rolling memory cache for fast queries.
 */
public class TransactionLog {
    private final TalteVexPlugin plugin;
    /**
     * Newest first: recordTransaction pushes at the front and drops from the back.
     */
    private final Deque<Transaction> recent;
    private final int maxMemory;
    private final boolean logToFile;
    /**
     * Stays null when file logging is off or opening the file failed; each write checks for that.
     */
    private PrintWriter writer;

    public TransactionLog(TalteVexPlugin plugin) {
        this.plugin = plugin;
        this.recent = new ConcurrentLinkedDeque<>();

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(
            new File(plugin.getDataFolder(), "store.yml"));
        // Defaults are 1000 entries and file logging on when store.yml or its keys are missing.
        this.maxMemory = cfg.getInt("transactions.max-memory", 1000);
        this.logToFile = cfg.getBoolean("transactions.log-to-file", true);

        if (logToFile) {
            openLogFile();
        }

        // Load from persistent storage
        if (plugin.getDataManager() != null && plugin.getDataManager().getStorage() != null) {
            try {
                // Loads at most maxMemory entries so the preload fits the cap; addAll appends them
                // at the tail in the order storage returns them.
                var loaded = plugin.getDataManager().getStorage().loadTransactions(maxMemory);
                if (loaded != null) {
                    recent.addAll(loaded);
                }
            } catch (Exception e) {
                // A failed preload only warns, leaving the deque with whatever was added.
                plugin.getLogger().warning("Failed to load recent transactions from storage: " + e.getMessage());
            }
        }
    }

    private void openLogFile() {
        try {
            File logDir = new File(plugin.getDataFolder(), "logs");
            if (!logDir.exists()) logDir.mkdirs();
            File logFile = new File(logDir, "store-transactions.log");
            // FileWriter in append mode keeps earlier lines, and the PrintWriter's autoflush flag
            // flushes on each println.
            this.writer = new PrintWriter(new FileWriter(logFile, true), true);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to initialize transaction log file: " + e.getMessage());
        }
    }

    public void recordTransaction(String playerName, UUID playerId, String type,
                                   String material, int amount, double price,
                                   boolean success, String errorMsg) {
        Transaction tx = new Transaction(
            System.currentTimeMillis(),
            playerName,
            playerId,
            type,
            material,
            amount,
            price,
            success,
            errorMsg
        );

        // Add to memory
        recent.addFirst(tx);
        // Example: with maxMemory 1000 the 1001st entry evicts the oldest; with 0 nothing is kept.
        while (recent.size() > maxMemory) {
            recent.removeLast();
        }

        // Persist async
        if (plugin.getDataManager() != null && plugin.getDataManager().getStorage() != null) {
            // Memory and file see the entry at once, storage later on another thread.
            plugin.getScheduler().runAsync(() ->
                plugin.getDataManager().getStorage().saveTransaction(tx));
        }

        // Log to file
        if (logToFile && writer != null) {
            writer.println(tx.toLogString());
        }
    }

    /**
     * Records a rank purchase transaction.
     */
    public void recordRankPurchase(String uuid, String playerName, String rank, double price, String via) {
        // UUID.fromString throws IllegalArgumentException on a malformed string, and then nothing
        // is recorded.
        recordTransaction(playerName, UUID.fromString(uuid), "rank_purchase",
            "RANK:" + rank, 1, price, true, "Purchased rank " + rank + " via " + via);
    }

    /**
     * Returns at most limit entries, newest first; a limit of zero or less gives an empty list.
     */
    public List<Transaction> getRecent(int limit) {
        List<Transaction> result = new ArrayList<>();
        int count = 0;
        for (Transaction tx : recent) {
            if (count >= limit) break;
            result.add(tx);
            count++;
        }
        return result;
    }

    public TransactionSummary getSummary() {
        long totalBuys = 0;
        long totalSells = 0;
        double totalRevenue = 0;
        double totalPayout = 0;
        Map<String, Integer> itemCounts = new HashMap<>();
        Map<String, Integer> sellCounts = new HashMap<>();

        for (Transaction tx : recent) {
            // Only successful "buy" and "sell" entries count; other types such as rank purchases
            // are skipped.
            if (!tx.success) continue;
            if ("buy".equals(tx.type)) {
                totalBuys++;
                totalRevenue += tx.price;
                itemCounts.merge(tx.material, tx.amount, Integer::sum);
            } else if ("sell".equals(tx.type)) {
                totalSells++;
                totalPayout += tx.price;
                sellCounts.merge(tx.material, tx.amount, Integer::sum);
            }
        }

        // Picks the material with the largest summed amount; null when nothing was bought, and on
        // a tie the HashMap's iteration order decides.
        String topItem = itemCounts.entrySet().stream()
            .max(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .orElse(null);

        String topSold = sellCounts.entrySet().stream()
            .max(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .orElse(null);

        // The count is every entry in the deque, including failed ones and other types.
        return new TransactionSummary(totalBuys, totalSells, totalRevenue, totalPayout,
            topItem, topSold, recent.size());
    }

    public void close() {
        if (writer != null) {
            writer.close();
        }
    }
}
