/*
 * Applies a player's money, item and stock changes one at a time through the economy provider and
 * the store, throwing TransactionException and recording nothing when a step is refused. Each
 * success is added to running totals or lists, and rollback applies the opposite of each recorded
 * change: refund withdrawals, reclaim deposits, remove given items, return taken items, then
 * adjust stock back. commit only sets a flag, after which rollback logs a warning and does
 * nothing.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.economy.EconomyProvider;
import com.taltevex.store.StoreManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Convenience wrapper around {@link StoreManager}. Mutations execute immediately and are
 * recorded; if the caller rolls back before committing, the recorded money, item and stock
 * changes are compensated.
 */
public class PlayerTransaction {
    private final Player player;
    private final EconomyProvider economy;
    private final StoreManager store;
    private final TalteVexPlugin plugin;

    /**
     * Totals grow only on successful calls; rollback compensates each whole sum in one economy
     * call.
     */
    private BigDecimal withdrawn = BigDecimal.ZERO;
    private BigDecimal deposited = BigDecimal.ZERO;
    /**
     * Copies are kept so changes the caller later makes to the same stack don't alter what
     * rollback moves.
     */
    private final List<ItemStack> givenItems = new ArrayList<>();
    private final List<ItemStack> takenItems = new ArrayList<>();
    /**
     * Keyed by material, so two reservations of one material sum into a single entry.
     */
    private final Map<String, Integer> reservedStock = new HashMap<>();
    private boolean committed = false;

    public PlayerTransaction(Player player, EconomyProvider economy,
                              StoreManager store, TalteVexPlugin plugin) {
        this.player = player;
        this.economy = economy;
        this.store = store;
        this.plugin = plugin;
    }

    /**
     * Withdraws a confirmed amount as part of this transaction.
     */
    public void withdraw(BigDecimal amount) {
        // A refused withdrawal throws before the total changes, so rollback never refunds money
        // that was not taken.
        if (economy.withdraw(player, amount)) {
            withdrawn = withdrawn.add(amount);
        } else {
            throw new TransactionException("Failed to withdraw " + economy.format(amount));
        }
    }

    /**
     * Deposits money as part of this transaction.
     */
    public void deposit(BigDecimal amount) {
        if (economy.deposit(player, amount)) {
            deposited = deposited.add(amount);
        } else {
            throw new TransactionException("Failed to deposit " + economy.format(amount));
        }
    }

    /**
     * Gives items as part of this transaction.
     */
    public void giveItem(ItemStack item) {
        if (store.giveItem(player, item)) {
            givenItems.add(item.clone());
        } else {
            throw new TransactionException("Failed to give item - inventory full");
        }
    }

    /**
     * Takes items from the player as part of this transaction.
     */
    public void takeItem(ItemStack item) {
        if (store.removeItems(player, item)) {
            takenItems.add(item.clone());
        } else {
            throw new TransactionException("You don't have enough of this item in your inventory");
        }
    }

    /**
     * Reserves stock for an item as part of this transaction.
     */
    public void reserveStock(StoreManager.StoreItem storeItem, int amount) {
        // ensureInStock throws first, so a refused reservation never reaches the map.
        ensureInStock(storeItem, amount);
        // Example: reserving 3 and then 2 of one material stores 5.
        reservedStock.merge(storeItem.material, amount, Integer::sum);
    }

    /**
     * Commits the transaction - no more changes will be rolled back.
     */
    public void commit() {
        this.committed = true;
    }

    /**
     * Rolls back every compensable action.
     */
    public void rollback() {
        if (committed) {
            plugin.getLogger().warning("Cannot rollback committed transaction for player " + player.getName());
            return;
        }

        plugin.getLogger().info("Rolling back transaction for player " + player.getName());

        // Each step reports a refused compensation by logging rather than throwing, so one failure
        // does not stop the remaining steps.
        refundWithdrawn();
        reclaimDeposit();
        takeBackGivenItems();
        giveBackTakenItems();
        restoreStock();
    }

    private void refundWithdrawn() {
        // A zero total skips the economy call entirely.
        if (withdrawn.compareTo(BigDecimal.ZERO) > 0) {
            if (economy.refund(player, withdrawn)) {
                plugin.getLogger().info("  - Refunded " + economy.format(withdrawn));
            } else {
                plugin.getLogger().severe("  - FAILED to refund " + economy.format(withdrawn) + " for " + player.getName());
            }
        }
    }

    private void reclaimDeposit() {
        if (deposited.compareTo(BigDecimal.ZERO) > 0) {
            if (economy.reclaim(player, deposited)) {
                plugin.getLogger().info("  - Withdrawn " + economy.format(deposited));
            } else {
                plugin.getLogger().severe("  - FAILED to withdraw " + economy.format(deposited) + " for " + player.getName());
            }
        }
    }

    private void takeBackGivenItems() {
        for (ItemStack item : givenItems) {
            if (store.removeItems(player, item)) {
                plugin.getLogger().info("  - Taken back " + item.getAmount() + "x " + item.getType());
            } else {
                plugin.getLogger().warning("  - Could not take back " + item.getAmount() + "x " + item.getType() + " (player may have used the item)");
            }
        }
    }

    private void giveBackTakenItems() {
        for (ItemStack item : takenItems) {
            if (store.giveItem(player, item)) {
                plugin.getLogger().info("  - Given back " + item.getAmount() + "x " + item.getType());
            } else {
                plugin.getLogger().warning("  - Could not give back " + item.getAmount() + "x " + item.getType() + " (inventory may be full)");
            }
        }
    }

    private void restoreStock() {
        for (var entry : reservedStock.entrySet()) {
            // The recorded total is negated, so the 5 from the reserveStock example is adjusted by
            // -5.
            int qty = -entry.getValue();
            var itm = store.findItem(entry.getKey());
            // A material the store no longer finds is skipped without a log line.
            if (itm != null) {
                try {
                    // ensureInStock signals refusal by throwing, so the catch turns it into a
                    // severe log entry instead of aborting the rest of the rollback.
                    ensureInStock(itm, qty);
                    plugin.getLogger().info("  - Restored stock for " + itm.material + " by " + qty);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "  - FAILED to restore stock for " + itm.material, e);
                }
            }
        }
    }

    private void ensureInStock(StoreManager.StoreItem storeItem, int amount) {
        if (!store.adjustStock(storeItem.material, amount)) {
            throw new TransactionException("Item out of stock");
        }
    }

    public boolean isCommitted() {
        return committed;
    }

    public Player getPlayer() {
        return player;
    }
}
