/*
 * Keeps a per-item log of buy and sell price changes in memory and mirrors it to price-history.yml
 * in the plugin's data folder. The constructor loads the file once. Each recordChange or
 * recordCreation appends an entry under the upper-cased item name, drops the oldest entries beyond
 * MAX_HISTORY_PER_ITEM and schedules save on the global scheduler, which rewrites the whole file.
 * Readers get newest-first copies, maps for serialisation, or a Summary of the oldest and newest
 * retained entries. Every public method and save synchronize on this instance.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PriceHistory {

    private final TalteVexPlugin plugin;
    private final File file;
    /**
     * Keys are upper-cased item names, so lookups ignore case; each list is ordered oldest first.
     */
    private final Map<String, List<Change>> history = new ConcurrentHashMap<>();
    private static final int MAX_HISTORY_PER_ITEM = 100;
    
    /**
     * One immutable price change; for a creation entry both old prices are 0.
     */
    public static class Change {
        public final long timestamp;
        public final double oldBuyPrice;
        public final double newBuyPrice;
        public final double oldSellPrice;
        public final double newSellPrice;
        public final String changedBy;
        
        public Change(long timestamp, double oldBuyPrice, double newBuyPrice, 
                     double oldSellPrice, double newSellPrice, String changedBy) {
            this.timestamp = timestamp;
            this.oldBuyPrice = oldBuyPrice;
            this.newBuyPrice = newBuyPrice;
            this.oldSellPrice = oldSellPrice;
            this.newSellPrice = newSellPrice;
            this.changedBy = changedBy;
        }
    }
    
    public PriceHistory(TalteVexPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "price-history.yml");
        load();
    }
    
    public synchronized void recordChange(String itemName, double oldBuyPrice, double newBuyPrice, 
                                          double oldSellPrice, double newSellPrice, String changedBy) {
        // Upper-cased with the default locale. load upper-cases file keys the same way, so stored
        // and new entries share one list.
        String key = itemName.toUpperCase();
        List<Change> changes = history.computeIfAbsent(key, k -> new ArrayList<>());
        
        Change change = new Change(System.currentTimeMillis(), oldBuyPrice, newBuyPrice, 
                                   oldSellPrice, newSellPrice, changedBy);
        changes.add(change);
        
        // Trims from the front, so with 100 entries a new one pushes out the oldest and the list
        // stays at 100.
        while (changes.size() > MAX_HISTORY_PER_ITEM) {
            changes.remove(0);
        }
        
        // Saving runs as a separate global task that rewrites the whole file, so each change in a
        // burst triggers its own full write.
        plugin.getScheduler().runGlobal(this::save);
    }
    
    public synchronized void recordCreation(String itemName, double buyPrice, double sellPrice, String createdBy) {
        String key = itemName.toUpperCase();
        List<Change> changes = history.computeIfAbsent(key, k -> new ArrayList<>());
        // Creation is stored as a change from 0 to the initial prices, with " (created)" appended
        // to the author.
        Change change = new Change(System.currentTimeMillis(), 0, buyPrice, 0, sellPrice, createdBy + " (created)");
        changes.add(change);
        while (changes.size() > MAX_HISTORY_PER_ITEM) {
            changes.remove(0);
        }
        plugin.getScheduler().runGlobal(this::save);
    }
    
    public synchronized List<Change> getHistory(String itemName, int limit) {
        String key = itemName.toUpperCase();
        List<Change> changes = history.get(key);
        if (changes == null || changes.isEmpty()) {
            return Collections.emptyList();
        }
        // Works on a copy so reversing into newest-first order leaves the stored list untouched;
        // for example, 5 entries with limit 3 return the 3 newest.
        List<Change> copy = new ArrayList<>(changes);
        Collections.reverse(copy);
        return copy.size() > limit ? copy.subList(0, limit) : copy;
    }
    
    public synchronized Set<String> getItemNames() {
        // Returns a snapshot copy, so callers can iterate while new items are recorded.
        return new HashSet<>(history.keySet());
    }
    
    public synchronized List<Map<String, Object>> getHistoryMaps(String itemName, int limit) {
        List<Change> changes = getHistory(itemName, limit);
        List<Map<String, Object>> result = new ArrayList<>();

        for (Change c : changes) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(KEY_TIMESTAMP, c.timestamp);
            // Adds a readable ISO-8601 date next to the raw millis; for example, 0 becomes
            // 1970-01-01T00:00:00Z.
            map.put("date", Instant.ofEpochMilli(c.timestamp).toString());
            map.put(KEY_OLD_BUY_PRICE, c.oldBuyPrice);
            map.put(KEY_NEW_BUY_PRICE, c.newBuyPrice);
            map.put(KEY_OLD_SELL_PRICE, c.oldSellPrice);
            map.put(KEY_NEW_SELL_PRICE, c.newSellPrice);
            map.put(KEY_CHANGED_BY, c.changedBy);
            result.add(map);
        }
        return result;
    }
    
    public synchronized Summary getSummary(String itemName) {
        List<Change> changes = history.get(itemName.toUpperCase());
        if (changes == null || changes.isEmpty()) {
            return null;
        }
        
        // Old entries are trimmed, so first is the oldest retained change. The initial prices and
        // totalChanges therefore cover at most the last 100 changes, not necessarily the item's
        // creation.
        Change first = changes.get(0);
        Change last = changes.get(changes.size() - 1);

        return new Summary(
            changes.size(),
            first.timestamp,
            last.timestamp,
            first.newBuyPrice,
            last.newBuyPrice,
            first.newSellPrice,
            last.newSellPrice
        );
    }
    
    public static class Summary {
        public final int totalChanges;
        public final long firstChangeTime;
        public final long lastChangeTime;
        public final double initialBuyPrice;
        public final double currentBuyPrice;
        public final double initialSellPrice;
        public final double currentSellPrice;
        
        public Summary(int totalChanges, long firstChangeTime, long lastChangeTime,
                      double initialBuyPrice, double currentBuyPrice,
                      double initialSellPrice, double currentSellPrice) {
            this.totalChanges = totalChanges;
            this.firstChangeTime = firstChangeTime;
            this.lastChangeTime = lastChangeTime;
            this.initialBuyPrice = initialBuyPrice;
            this.currentBuyPrice = currentBuyPrice;
            this.initialSellPrice = initialSellPrice;
            this.currentSellPrice = currentSellPrice;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("totalChanges", totalChanges);
            map.put("firstChangeTime", firstChangeTime);
            map.put("lastChangeTime", lastChangeTime);
            map.put("initialBuyPrice", initialBuyPrice);
            map.put("currentBuyPrice", currentBuyPrice);
            map.put("initialSellPrice", initialSellPrice);
            map.put("currentSellPrice", currentSellPrice);
            // Derived deltas; for example, an initial buy of 10.0 and a current buy of 12.5 give a
            // buyPriceChange of 2.5.
            map.put("buyPriceChange", currentBuyPrice - initialBuyPrice);
            map.put("sellPriceChange", currentSellPrice - initialSellPrice);
            return map;
        }
    }
    
    /**
     * Shared by save, parseEntry and getHistoryMaps so the file format and the exported field
     * names stay in step.
     */
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_OLD_BUY_PRICE = "oldBuyPrice";
    private static final String KEY_NEW_BUY_PRICE = "newBuyPrice";
    private static final String KEY_OLD_SELL_PRICE = "oldSellPrice";
    private static final String KEY_NEW_SELL_PRICE = "newSellPrice";
    private static final String KEY_CHANGED_BY = "changedBy";

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            var config = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);
            for (String key : config.getKeys(false)) {
                List<Change> changes = parseEntries(config.getMapList(key));
                // Items whose entries all failed to parse are left out rather than stored as empty
                // lists.
                if (!changes.isEmpty()) {
                    history.put(key.toUpperCase(), changes);
                }
            }
            plugin.getLogger().info("Loaded price history for " + history.size() + " items");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load price history: " + e.getMessage());
        }
    }

    private List<Change> parseEntries(List<Map<?, ?>> entries) {
        List<Change> changes = new ArrayList<>();
        for (Map<?, ?> entry : entries) {
            Change change = parseEntry(entry);
            if (change != null) {
                changes.add(change);
            }
        }
        return changes;
    }

    private Change parseEntry(Map<?, ?> entry) {
        try {
            Object ts = entry.get(KEY_TIMESTAMP);
            Object changedBy = entry.get(KEY_CHANGED_BY);
            // A missing or non-numeric timestamp throws inside this try and drops the entry.
            // Prices that are not numbers become 0, and a missing author becomes "Unknown".
            return new Change(
                ((Number) ts).longValue(),
                toDouble(entry.get(KEY_OLD_BUY_PRICE)),
                toDouble(entry.get(KEY_NEW_BUY_PRICE)),
                toDouble(entry.get(KEY_OLD_SELL_PRICE)),
                toDouble(entry.get(KEY_NEW_SELL_PRICE)),
                changedBy != null ? changedBy.toString() : "Unknown"
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    private double toDouble(Object value) {
        return value instanceof Number number ? number.doubleValue() : 0;
    }
    
    /**
     * Synchronized like the writers, so the snapshot never sees a list mid-change; only
     * IOException is caught and logged.
     */
    private synchronized void save() {
        try {
            var config = new org.bukkit.configuration.file.YamlConfiguration();
            
            for (var entry : history.entrySet()) {
                List<Map<String, Object>> changes = new ArrayList<>();
                for (Change c : entry.getValue()) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put(KEY_TIMESTAMP, c.timestamp);
                    map.put(KEY_OLD_BUY_PRICE, c.oldBuyPrice);
                    map.put(KEY_NEW_BUY_PRICE, c.newBuyPrice);
                    map.put(KEY_OLD_SELL_PRICE, c.oldSellPrice);
                    map.put(KEY_NEW_SELL_PRICE, c.newSellPrice);
                    map.put(KEY_CHANGED_BY, c.changedBy);
                    changes.add(map);
                }

                config.set(entry.getKey(), changes);
            }

            FileUtils.writeString(file.toPath(), config.saveToString());
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save price history: " + e.getMessage());
        }
    }

}
