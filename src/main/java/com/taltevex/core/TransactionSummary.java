/*
 * Holds totals built from the in-memory transaction cache and turns them into an ordered map for
 * output.
 */
package com.taltevex.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Aggregate statistics about store transactions.
 */
public class TransactionSummary {

    public final long totalBuys;
    public final long totalSells;
    public final double totalRevenue;     // money in from purchases
    public final double totalPayout;      // money out from sells
    /**
     * Null when no successful buy was counted; topSoldItem likewise for sells.
     */
    public final String topBoughtItem;
    public final String topSoldItem;
    public final int transactionCount;

    public TransactionSummary(long totalBuys, long totalSells, double totalRevenue,
                               double totalPayout, String topBoughtItem, String topSoldItem,
                               int transactionCount) {
        this.totalBuys = totalBuys;
        this.totalSells = totalSells;
        this.totalRevenue = totalRevenue;
        this.totalPayout = totalPayout;
        this.topBoughtItem = topBoughtItem;
        this.topSoldItem = topSoldItem;
        this.transactionCount = transactionCount;
    }

    public Map<String, Object> toMap() {
        // LinkedHashMap keeps keys in the order they are put.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("totalBuys", totalBuys);
        m.put("totalSells", totalSells);
        m.put("totalRevenue", totalRevenue);
        m.put("totalPayout", totalPayout);
        // Derived rather than stored: revenue 150.0 and payout 40.0 give 110.0, and it goes
        // negative when payouts exceed revenue.
        m.put("netProfit", totalRevenue - totalPayout);
        m.put("topBoughtItem", topBoughtItem);
        m.put("topSoldItem", topSoldItem);
        m.put("transactionCount", transactionCount);
        return m;
    }
}
