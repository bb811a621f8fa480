/*
 * Mutable record of one store transaction by a player, with public fields, rendered either as a
 * single log line or as an ordered field map.
 */
package com.taltevex.store;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Transaction {
    public long timestamp;
    public String playerName;
    public UUID playerUuid;
    public String type;
    public String material;
    public int amount;
    public double price;
    public boolean success;
    public String message;

    public Transaction() {
    }

    public Transaction(long timestamp, String playerName, UUID playerUuid, String type, String material,
                       int amount, double price, boolean success, String message) {
        this.timestamp = timestamp;
        this.playerName = playerName;
        this.playerUuid = playerUuid;
        this.type = type;
        this.material = material;
        this.amount = amount;
        this.price = price;
        this.success = success;
        this.message = message;
    }

    /**
     * The bracketed date is the clock time at formatting, not the stored timestamp field.
     */
    public String toLogString() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String date = LocalDateTime.now().format(formatter);
        // Example: success, player P, type BUY, 3 of STONE at 12.5, message m gives "[date] OK P
        // BUY 3xSTONE $12.50  - m"; on failure the status reads FAIL and m fills both trailing
        // slots.
        return String.format("[%s] %s %s %s %dx%s $%.2f %s - %s", date, success ? "OK" : "FAIL", playerName,
                type, amount, material, price, success ? "" : message, message);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("timestamp", timestamp);
        map.put("playerName", playerName);
        // playerUuid has to be non-null here because toString is called on it; LinkedHashMap keeps
        // the keys in insertion order.
        map.put("playerUuid", playerUuid.toString());
        map.put("type", type);
        map.put("material", material);
        map.put("amount", amount);
        map.put("price", price);
        map.put("success", success);
        map.put("message", message);
        return map;
    }
}
