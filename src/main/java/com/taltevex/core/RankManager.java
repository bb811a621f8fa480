/*
 * Manages purchasable ranks: it loads their definitions from ranks.yml into memory, sells them for
 * in-game money, runs the console commands that grant them, and keeps a log of failed grants in
 * rank_errors.yml. A purchase enters through purchaseRank, which allows one purchase at a time per
 * player. It then moves to executePurchase, which charges the player through chargeForRank and
 * runs the grant commands on the global thread through runGrantCommands. After that it either
 * records the sale or hands off to handleGrantFailure. When a grant command fails, the commands
 * already run are undone in reverse order, and the payment is refunded only if that undo was
 * complete. Ranks queued in pending_ranks.yml are granted through grantPendingRanks, with file
 * access inside this class guarded by a shared lock.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.economy.EconomyProvider;
import com.taltevex.hooks.PermissionHook;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * State is held in concurrent maps because purchase stages and pending grants read and change it
 * from separate scheduler tasks.
 */
public class RankManager {

    private final TalteVexPlugin plugin;
    private final File ranksFile;
    /**
     * Kept after loading so saveRanks writes back into the same document, which preserves any
     * other top-level keys it holds.
     */
    private YamlConfiguration ranksConfig;

    // In-memory ranks
    private final Map<String, StoreItem> ranks = new ConcurrentHashMap<>();

    /**
     * Read from the top-level enabled key, defaulting to true; saveRanks writes it back unchanged.
     */
    private boolean enabled = false;

    // Failed rank-grant errors, persisted to rank_errors.yml.
    private final Map<String, PendingLink> errors = new ConcurrentHashMap<>();
    private final File rankErrorsFile;

    /**
     * All file reads here run synchronously, so ranks and logged errors are in memory as soon as
     * the constructor returns.
     */
    public RankManager(TalteVexPlugin plugin) {
        this.plugin = plugin;
        this.ranksFile = new File(plugin.getDataFolder(), "ranks.yml");

        this.rankErrorsFile = new File(plugin.getDataFolder(), "rank_errors.yml");

        loadRanks();
        loadRankErrors();

        plugin.getServer().getPluginManager().registerEvents(
                new PlayerJoinListener(this, plugin), plugin);
    }

    /**
     * Rebuilds the rank map from ranks.yml, copying the bundled default first if the file is
     * missing. Each child section of ranks becomes one StoreItem keyed by its YAML key, and
     * children that are not sections are skipped.
     */
    public void loadRanks() {
        if (!ranksFile.exists()) {
            plugin.saveResource("ranks.yml", false);
        }

        ranksConfig = YamlConfiguration.loadConfiguration(ranksFile);

        enabled = ranksConfig.getBoolean("enabled", true);

        // Cleared before refilling so that ranks deleted from the file disappear on reload; if the
        // ranks section is absent, the map stays empty.
        ranks.clear();

        ConfigurationSection ranksSection = ranksConfig.getConfigurationSection("ranks");
        if (ranksSection == null) {
            plugin.getLogger().info("No ranks defined in ranks.yml");
            return;
        }

        for (String rankKey : ranksSection.getKeys(false)) {
            ConfigurationSection rankSection = ranksSection.getConfigurationSection(rankKey);
            if (rankSection == null) continue;

            StoreItem rank = new StoreItem();

            rank.setName(rankKey);

            // StoreItem fields are reused: material holds the display name, category the
            // description, and description the permission node (default group. followed by the
            // key). Image holds the icon, buy and sell price hold the in-game and real prices, and
            // stock holds the duration. saveRanks writes them back with the same mapping.
            rank.setMaterial(rankSection.getString("display-name", rankKey));

            rank.setCategory(rankSection.getString("description", ""));

            rank.setDescription(rankSection.getString("permission", "group." + rankKey));

            rank.setImage(rankSection.getString("icon", "DIAMOND"));

            rank.setBuyPrice(rankSection.getDouble("price-ingame", 0));
            rank.setSellPrice(rankSection.getDouble("price-real", 0));

            rank.setStock(rankSection.getInt("duration", 0));

            rank.setCommands(rankSection.getStringList("commands"));

            rank.setEnabled(rankSection.getBoolean("enabled", true));

            ranks.put(rankKey, rank);
        }

        plugin.getLogger().info("Loaded " + ranks.size() + " ranks from ranks.yml");
    }

    /**
     * Restores logged grant errors under their saved keys. Any exception, such as an entry with a
     * missing or malformed player-uuid, ends the load and keeps only the entries read before it.
     */
    private void loadRankErrors() {
        if (!rankErrorsFile.exists()) return;

        try {
            org.bukkit.configuration.file.YamlConfiguration config =
                    org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(rankErrorsFile);

            ConfigurationSection section = config.getConfigurationSection("errors");
            if (section == null) return;

            for (String key : section.getKeys(false)) {
                ConfigurationSection errorSection = section.getConfigurationSection(key);
                if (errorSection == null) continue;

                PendingLink error = new PendingLink();
                error.setUuid(UUID.fromString(errorSection.getString("player-uuid")));
                error.setName(errorSection.getString("player-name"));
                error.setServerId(errorSection.getString("rank-id"));
                error.setToken(errorSection.getString("error")); // the token field holds the error message
                error.setCreatedAt(errorSection.getLong("timestamp"));

                errors.put(key, error);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load rank errors: " + e.getMessage());
        }
    }

    /**
     * Rewrites the whole error file from the in-memory map on each call. It is synchronized so
     * that two callers never write the file at once, and failures are only logged.
     */
    private synchronized void saveRankErrors() {
        try {
            org.bukkit.configuration.file.YamlConfiguration config =
                    new org.bukkit.configuration.file.YamlConfiguration();

            ConfigurationSection section = config.createSection("errors");

            for (Map.Entry<String, PendingLink> entry : errors.entrySet()) {
                ConfigurationSection errorSection = section.createSection(entry.getKey());
                PendingLink error = entry.getValue();

                errorSection.set("player-uuid", error.getUuid().toString());
                errorSection.set("player-name", error.getName());
                errorSection.set("rank-id", error.getServerId());
                errorSection.set("error", error.getToken());
                errorSection.set("timestamp", error.getCreatedAt());
            }

            config.save(rankErrorsFile);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save rank errors: " + e.getMessage());
        }
    }

    private void logRankErrorForPlayer(Player player, StoreItem rank, Exception e) {
        logRankError(player.getUniqueId(), player.getName(), rank, e);
    }

    /**
     * Builds a PendingLink from the exception message, so the error text lands in its token field
     * as loadRankErrors expects. It stores the entry under uuid, rank name and current millis
     * joined by underscores, persists the whole map, and logs at SEVERE with the stack trace.
     */
    private void logRankError(java.util.UUID uuid, String name, StoreItem rank, Exception e) {
        PendingLink error = new PendingLink(
                uuid,
                name,
                rank.getName(),
                e.getMessage()
        );

        String errorKey = uuid.toString() + "_" + rank.getName() + "_" + System.currentTimeMillis();
        errors.put(errorKey, error);
        saveRankErrors();

        plugin.getLogger().log(java.util.logging.Level.SEVERE,
                "Rank error logged for " + name + " rank " + rank.getName(), e);
    }

    /**
     * Returns a snapshot copy, so callers can iterate or change it without touching the live map.
     */
    public Map<String, PendingLink> getRankErrors() {
        return new LinkedHashMap<>(errors);
    }

    /**
     * A null key returns false before reaching the map, since ConcurrentHashMap rejects null keys;
     * the file is rewritten only when an entry was actually removed.
     */
    public boolean removeRankError(String errorKey) {
        if (errorKey == null) return false;
        boolean removed = errors.remove(errorKey) != null;
        if (removed) saveRankErrors();
        return removed;
    }

    public void clearRankErrors() {
        errors.clear();
        saveRankErrors();
    }

    /**
     * Keeps enabled ranks only and sorts them by in-game price, lowest first; equal prices keep
     * the map's iteration order, which is unspecified.
     */
    public List<StoreItem> getEnabledRanks() {
        List<StoreItem> list = new ArrayList<>();
        for (StoreItem rank : ranks.values()) {
            if (rank.isEnabled()) {
                list.add(rank);
            }
        }
        list.sort(Comparator.comparingDouble(StoreItem::getBuyPrice));
        return list;
    }

    /**
     * Exact, case-sensitive lookup by YAML key that returns null when absent; a null id throws
     * from the map.
     */
    public StoreItem getRank(String rankId) {
        return ranks.get(rankId);
    }

    /**
     * Counts the player as owning the rank if the permission hook reports membership in a group
     * named after the rank key, or otherwise if they hold the rank's permission node. With a
     * usable hook, the node must also be explicitly set on the player, so a permission that comes
     * only from a default does not count. Without a hook, any grant of the node counts. Unknown
     * rank ids return false.
     */
    public boolean hasRank(Player player, String rankId) {
        StoreItem rank = ranks.get(rankId);
        if (rank == null) return false;

        PermissionHook hook = plugin.getPermissionHook();
        // The rank's configured permission node.
        String perm = rank.getDescription();
        // A null or blank node turns off the permission path, leaving only the group check.
        boolean hasPerm = perm != null && !perm.isBlank();

        if (hook != null && hook.isAvailable()) {
            // Group membership check through the permission hook.
            if (hook.hasGroup(player, rankId)) return true;
            // Fall back to an explicitly set permission.
            return hasPerm && player.isPermissionSet(perm) && player.hasPermission(perm);
        }

        // Without a hook, fall back to a plain permission check.
        return hasPerm && player.hasPermission(perm);
    }

    /**
     * Entry point for an in-game purchase, returning a future with the outcome. A second call for
     * the same player while one is running completes at once with a rejection instead of starting
     * another purchase.
     */
    public CompletableFuture<PurchaseResult> purchaseRank(Player player, String rankId) {
        UUID uuid = player.getUniqueId();
        // only one purchase per player at a time
        if (!inProgressPlayers.add(uuid)) {
            return CompletableFuture.completedFuture(new PurchaseResult(false,
                    "A purchase is already in progress", null));
        }

        // The player's in-progress mark is cleared when the chained future finishes either way. If
        // building the chain throws synchronously, the catch clears it instead, so the player is
        // never left locked out.
        try {
            return executePurchase(player, uuid, rankId)
                    .whenComplete((result, ex) -> inProgressPlayers.remove(uuid));
        } catch (RuntimeException e) {
            inProgressPlayers.remove(uuid);
            throw e;
        }
    }

    /**
     * Chains the purchase stages: charging runs through callOnEntity for the player, and the grant
     * commands and the sale record run on the global scheduler. The player name is captured up
     * front so later stages can use it without reading it from the Player.
     */
    private CompletableFuture<PurchaseResult> executePurchase(Player player,
                                                              UUID uuid, String rankId) {
        TaskScheduler scheduler = plugin.getScheduler();
        String name = player.getName();

        //economy islemi
        return scheduler.callOnEntity(player, () -> chargeForRank(player, rankId))
                .thenCompose(grant -> {
                    // A non-null result means charging stopped early (unknown rank, owned,
                    // cooldown, no economy, low funds or a refused withdrawal); no money was
                    // taken, so the result is returned as is.
                    if (grant.result != null) {
                        return CompletableFuture.completedFuture(grant.result);
                    }

                    // after payment, run the grant commands
                    return grantRankAsync(uuid, name, grant.rank).thenCompose(rollback -> {
                        // The cooldown key uses the same uuid:rankId form that validatePurchase
                        // reads, and it is stamped before the history stage runs.
                        if (rollback.success) {
                            // remember the purchase so a repeat buy is rejected for a while
                            lastPurchaseTimes.put(uuid + ":" + rankId, System.currentTimeMillis());
                            return scheduler.callGlobal(() -> {
                                recordPurchase(uuid, name, rankId, grant.rank);
                                return new PurchaseResult(true,
                                        "Successfully purchased " + grant.rank.getMaterial() + "!", null);
                            });
                        }


                        // handle the failure on the player's thread; if that fails, try an offline refund
                        return scheduler.callOnEntity(player,
                                        () -> handleGrantFailure(player, grant.rank, rollback,
                                                grant.provider, grant.amount))
                                .exceptionallyCompose(ex -> scheduler.callGlobal(() -> {
                                    // Reached only when the player-side failure stage completed
                                    // exceptionally. An offline refund is tried only if the grant
                                    // was fully undone, so a partial grant is never refunded here,
                                    // matching handleGrantFailure.
                                    boolean refunded = rollback.rolledBack
                                            && grant.provider.refundOffline(uuid, grant.amount);
                                    // A rank error entry is written in both cases, so failures
                                    // that need a manual refund show up in the error log.
                                    logRankError(uuid, name, grant.rank, new Exception(refunded
                                            ? "Refunded offline after failed grant: " + rollback.error
                                            : "REFUND FAILED (player offline) - refund manually: "
                                            + rollback.error));
                                    return new PurchaseResult(false,
                                            refunded ? "Failed to grant rank. You have been refunded."
                                                    : "Failed to grant rank. Contact an admin for a refund.",
                                            rollback.error);
                                }));
                    });
                });
    }

    /**
     * Carries the outcome of chargeForRank between stages. It holds either a rejection in result
     * with the other fields null, or a null result with the rank, provider and withdrawn amount
     * needed to record or refund the sale.
     */
    static final class PurchaseGrant {
        final PurchaseResult result;
        final StoreItem rank;
        final EconomyProvider provider;
        final BigDecimal amount;

        PurchaseGrant(PurchaseResult result, StoreItem rank,
                      EconomyProvider provider, BigDecimal amount) {
            this.result = result;
            this.rank = rank;
            this.provider = provider;
            this.amount = amount;
        }

        /**
         * Wraps a rejection; callers must check result before reading the other fields, which are
         * null here.
         */
        static PurchaseGrant fromResult(PurchaseResult result) {
            return new PurchaseGrant(result, null, null, null);
        }
    }

    // players with a purchase in progress
    private final Set<UUID> inProgressPlayers = ConcurrentHashMap.newKeySet();

    // last purchase time per "uuid:rankId"
    private final Map<String, Long> lastPurchaseTimes = new ConcurrentHashMap<>();
    /**
     * Two minutes, since 2 * 60 * 1000 = 120000 ms. A purchase stamped at time T blocks the same
     * rank for that player until T + 120000.
     */
    private static final long PURCHASE_COOLDOWN_MILLIS = 2 * 60 * 1000;

    // pending ranks dosyasini korumak icin
    private final Object fileLock = new Object();

    /**
     * Runs validation, then the economy checks, then the withdrawal, stopping at the first
     * failure. Money is taken only in the last step, so every earlier rejection leaves the balance
     * untouched.
     */
    private PurchaseGrant chargeForRank(Player player, String rankId) {
        StoreItem rank = ranks.get(rankId);
        PurchaseResult rejection = validatePurchase(player, rankId, rank);
        if (rejection != null) return PurchaseGrant.fromResult(rejection);

        EconomyManager economyManager = plugin.getEconomyManager();
        if (economyManager == null || !economyManager.hasEconomy()) {
            return PurchaseGrant.fromResult(
                    new PurchaseResult(false, "Economy system not available", null));
        }
        EconomyProvider economy = economyManager.getActiveProvider();
        // BigDecimal.valueOf goes through the double's shortest string form, so a price of 0.1
        // becomes exactly 0.1 rather than its binary expansion.
        BigDecimal amount = BigDecimal.valueOf(rank.getBuyPrice());

        PurchaseResult fundsRejection = checkFunds(player, rank, economy, amount);
        if (fundsRejection != null) return PurchaseGrant.fromResult(fundsRejection);

        // The balance check above is separate from the withdrawal, so withdraw can still refuse;
        // that case is reported as a payment failure with nothing to undo.
        if (!economy.withdraw(player, amount)) {
            return PurchaseGrant.fromResult(
                    new PurchaseResult(false, "Failed to process payment", null));
        }
        return new PurchaseGrant(null, rank, economy, amount);
    }

    /**
     * Returns null when the purchase may proceed; otherwise it returns the first rejection found,
     * in the order the checks appear.
     */
    private PurchaseResult validatePurchase(Player player, String rankId, StoreItem rank) {
        if (rank == null) {
            return new PurchaseResult(false, "Rank not found", null);
        }
        if (!rank.isEnabled()) {
            return new PurchaseResult(false, "This rank is currently unavailable", null);
        }
        if (!rank.canBuy()) {
            return new PurchaseResult(false, "This rank cannot be purchased with in-game currency", null);
        }

        // Owned ranks and ranks bought within the cooldown are both rejected.
        if (hasRank(player, rankId)) {
            return new PurchaseResult(false, "You already have this rank", null);
        }
        Long last = lastPurchaseTimes.get(player.getUniqueId() + ":" + rankId);
        // Example: a stamp at 1000 ms checked at 61000 ms gives 60000, which is below 120000, so
        // the purchase is rejected with the same message as an owned rank.
        if (last != null && System.currentTimeMillis() - last < PURCHASE_COOLDOWN_MILLIS) {
            return new PurchaseResult(false, "You already have this rank", null);
        }
        return null;
    }

    /**
     * Returns null when the balance covers the price, and an equal balance counts as enough. The
     * needed amount is shown through formatAmount and the balance through the provider's own
     * format.
     */
    private PurchaseResult checkFunds(Player player, StoreItem rank,
                                      EconomyProvider economy, BigDecimal amount) {
        BigDecimal balance = economy.getBalance(player);
        if (balance.compareTo(amount) >= 0) {
            return null;
        }
        return new PurchaseResult(false,
                "Insufficient funds. You need " + formatAmount(rank.getBuyPrice())
                        + " but only have " + economy.format(balance), null);
    }

    /**
     * Decides the refund after a failed grant. If the undo was incomplete, part of the rank may
     * still be in place, so the payment is kept and not refunded; otherwise the payment is
     * refunded. Every path writes a rank error entry and returns a failure whose message includes
     * the grant error and the failed command.
     */
    private PurchaseResult handleGrantFailure(Player player, StoreItem rank,
                                              RollbackResult rollback,
                                              EconomyProvider economy, BigDecimal amount) {
        if (!rollback.rolledBack) {
            logGrantFailure(player, rollback);
            plugin.getLogger().severe("Rank " + rank.getName() + " for " + player.getName()
                    + " was granted only partly and could not be fully undone. NOT refunded: finish the grant or"
                    + " refund " + formatAmount(rank.getBuyPrice()) + " manually.");
            logRankErrorForPlayer(player, rank,
                    new Exception("PARTIAL GRANT, not refunded: " + rollback.error));
            return new PurchaseResult(false,
                    appendGrantError("The rank was only partly granted. An admin has been notified to finish it.",
                            rollback), rollback.error);
        }

        // The grant was fully undone, so refund the payment.
        boolean refunded = economy.refund(player, amount);
        // Logged after the refund attempt, whatever its result.
        logGrantFailure(player, rollback);

        if (!refunded) {
            plugin.getLogger().severe("CRITICAL: Failed to refund "
                    + formatAmount(rank.getBuyPrice()) + " to " + player.getName() + " after failed rank grant!");
            logRankErrorForPlayer(player, rank,
                    new Exception("REFUND FAILED: " + rollback.error));
            return new PurchaseResult(false,
                    appendGrantError("CRITICAL ERROR: Rank grant failed AND refund failed. Contact admin immediately!",
                            rollback), rollback.error);
        }

        // A clean refund is still written to the error log, so each failed grant leaves a record.
        logRankErrorForPlayer(player, rank, new Exception(rollback.error));
        return new PurchaseResult(false,
                appendGrantError("Failed to grant rank. You have been refunded.", rollback), rollback.error);
    }

    /**
     * Does nothing when no command failed, as when runGrantCommands caught an exception; the error
     * itself is still recorded by the callers.
     */
    private void logGrantFailure(Player player, RollbackResult rollback) {
        if (rollback.command == null) return;
        plugin.getLogger().warning("Rank grant failed for " + player.getName()
                + " - Command: " + rollback.command + " - Error: " + rollback.error);
    }

    /**
     * Example: message "Failed." with error "boom" and command "lp user a parent add vip" yields
     * "Failed. Error: boom (Command: lp user a parent add vip)", and null parts are left out.
     */
    private String appendGrantError(String message, RollbackResult rollback) {
        String text = message;
        if (rollback.error != null) {
            text += " Error: " + rollback.error;
        }
        if (rollback.command != null) {
            text += " (Command: " + rollback.command + ")";
        }
        return text;
    }

    /**
     * Runs on the global scheduler after a successful grant: it writes the history entry, fires
     * RankPurchaseEvent with the same values and the INGAME source, then logs.
     */
    private void recordPurchase(UUID uuid, String name, String rankId, StoreItem rank) {
        // Record the purchase in the purchase history.
        plugin.getTransactionLog().recordRankPurchase(uuid.toString(), name, rankId, rank.getBuyPrice(), "INGAME");



        plugin.getServer().getPluginManager().callEvent(new com.taltevex.events.RankPurchaseEvent(
                uuid.toString(), name, rankId, rank.getBuyPrice(), "INGAME"
        ));

        plugin.getLogger().info(name + " purchased rank " + rankId + " for " + rank.getBuyPrice() + " (in-game)");
    }

    /**
     * Asks LuckPermsUndo for the inverse of a command. A null result is kept in the undo list so
     * its index still lines up with executedCommands, and rollbackCommands later treats it as an
     * incomplete undo.
     */
    private String getRollbackCommand(String originalCommand) {
        String undo = LuckPermsUndo.toUndoCommand(originalCommand);
        if (undo == null) {
            plugin.getLogger().warning("No automatic rollback for command: " + originalCommand);
        }
        return undo;
    }

    /**
     * Undoes executed commands newest first. Index i in both lists refers to the same command
     * because runGrantCommands appends to them together. A missing or failed undo is logged and
     * skipped while the rest still run, and the method returns true only if every command was
     * undone. Empty lists return true, as when the first command fails.
     */
    private boolean rollbackCommands(String playerName, List<String> executedCommands, List<String> rollbackCommands) {
        boolean complete = true;
        plugin.getLogger().warning("Initiating rollback for " + playerName + " after rank grant failure");

        for (int i = rollbackCommands.size() - 1; i >= 0; i--) {
            String rollbackCmd = rollbackCommands.get(i);
            String originalCmd = executedCommands.get(i);

            if (rollbackCmd == null) {
                plugin.getLogger().severe("CRITICAL: No rollback available for command: " + originalCmd);
                complete = false;
                continue;
            }

            // Runs on the same global thread as the grant, which dispatchRankCommand requires.
            DispatchResult result = dispatchRankCommand(rollbackCmd);
            if (!result.success) {
                plugin.getLogger().severe("CRITICAL: Rollback failed for command: " + originalCmd);
                plugin.getLogger().severe("  Rollback command: " + rollbackCmd);
                plugin.getLogger().severe("  Error: " + result.message);
                complete = false;
            } else {
                plugin.getLogger().info("Successfully rolled back: " + originalCmd);
            }
        }
        return complete;
    }

    /**
     * Result of runGrantCommands. On failure, error holds the reason, command holds the command
     * that failed (null when an exception ended the run), and rolledBack tells whether the undo
     * finished.
     */
    public static class RollbackResult {
        public final boolean success;
        public final String error;
        public final String command;

        // whether everything already executed was fully undone
        public final boolean rolledBack;

        public RollbackResult(boolean success, String error, String command, boolean rolledBack) {
            this.success = success;
            this.error = error;
            this.command = command;
            this.rolledBack = rolledBack;
        }

        /**
         * rolledBack is true here because nothing is left to undo.
         */
        public static RollbackResult success() {
            return new RollbackResult(true, null, null, true);
        }

        public static RollbackResult failure(String error, String failedCommand, boolean rolledBack) {
            return new RollbackResult(false, error, failedCommand, rolledBack);
        }
    }

    /**
     * Schedules runGrantCommands on the global scheduler and returns its result as a future; both
     * purchases and pending grants use it.
     */
    public CompletableFuture<RollbackResult> grantRankAsync(UUID uuid, String playerName, StoreItem rank) {
        // grant commands run on the global thread
        return plugin.getScheduler().callGlobal(() -> runGrantCommands(uuid, playerName, rank));
    }

    //global thread
    private RollbackResult runGrantCommands(UUID uuid, String playerName, StoreItem rank) {
        // Builds the command list, dispatches each command in order, and stops at the first
        // failure after undoing what already ran. The executed and undo lists are declared outside
        // the try so the catch can also roll back.
        List<String> executedCommands = new ArrayList<>();
        List<String> rollbackCommands = new ArrayList<>();

        try {
            List<String> commands = new ArrayList<>();

            // Example: rank vip with duration 30 and player p1 gives "lp user p1 parent addtemp
            // vip 30d", and with duration 0 it gives "lp user p1 parent add vip".
            if (rank.getCommands().isEmpty()) {
                // No commands configured: fall back to a LuckPerms parent command.
                commands.add(rank.getStock() > 0
                        ? "lp user " + playerName + " parent addtemp " + rank.getName() + " " + rank.getStock() + "d"
                        : "lp user " + playerName + " parent add " + rank.getName());
            } else {
                // fill in the placeholders
                for (String cmd : rank.getCommands()) {
                    // Placeholders are plain text replacements applied in this order, and
                    // %duration% becomes the raw duration number with no unit added.
                    String formattedCmd = cmd
                            .replace("%player%", playerName)
                            .replace("%uuid%", uuid.toString())
                            .replace("%rank%", rank.getName())
                            .replace("%duration%", String.valueOf(rank.getStock()));
                    commands.add(formattedCmd);
                }
            }


            for (String command : commands) {
                // on failure, undo the commands that already ran
                DispatchResult result = dispatchRankCommand(command);
                if (!result.success) {
                    boolean cleanRollback = rollbackCommands(playerName, executedCommands, rollbackCommands);
                    return RollbackResult.failure(result.message, command, cleanRollback);
                }
                // A command joins the undo lists only after it succeeds, so the failing command
                // itself is never undone.
                executedCommands.add(command);
                // getRollbackCommand may return null, but the entry is still added to keep both
                // lists the same length.
                rollbackCommands.add(getRollbackCommand(command));
            }

            return RollbackResult.success();
        } catch (Exception e) {
            // An exception while building or dispatching still rolls back whatever ran, and the
            // failing command is reported as null because it is not known here.
            boolean cleanRollback = rollbackCommands(playerName, executedCommands, rollbackCommands);
            return RollbackResult.failure(e.getMessage(), null, cleanRollback);
        }
    }

    /**
     * Returns a new File on each call, resolved against the data folder at that moment.
     */
    private java.io.File getPendingRanksFile() {
        return new java.io.File(plugin.getDataFolder(), "pending_ranks.yml");
    }

    // logs a rank error from a plain message
    public void logRankErrorMessage(java.util.UUID uuid, String playerName, com.taltevex.core.StoreItem rank, String message) {
        logRankError(uuid, playerName, rank, new Exception(message));
    }

    /**
     * Writes the YAML text of the given document over pending_ranks.yml while callers hold
     * fileLock; write errors are only logged.
     */
    private void savePendingRanks(YamlConfiguration pending) {
        try {
            FileUtils.writeString(getPendingRanksFile().toPath(), pending.saveToString());
        } catch (IOException e) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Failed to save pending ranks", e);
        }
    }

    /**
     * Grants every rank queued for this player in pending_ranks.yml. The file is read under
     * fileLock on an async task, and each queued rank is then granted through grantRankAsync. A
     * rank is removed from the file only after its grant succeeds, so failed ranks stay queued for
     * a later call.
     */
    public void grantPendingRanks(Player player) {
        java.util.UUID uuid = player.getUniqueId();
        String playerName = player.getName();

        //file read/write on async
        plugin.getScheduler().runAsync(() -> {
            List<String> pendingIds = new ArrayList<>();
            synchronized (fileLock) {
                File file = getPendingRanksFile();
                // Returning inside the synchronized block only ends this async task, so no grants
                // run when there is no file.
                if (!file.exists()) return;

                YamlConfiguration pending = YamlConfiguration.loadConfiguration(file);
                // Entries may be stored under the UUID or the lowercased name. Both lists are
                // merged with duplicates dropped, so a rank listed under both keys is granted
                // once. Locale.ROOT keeps the lowercasing independent of the server locale.
                for (String key : java.util.List.of(uuid.toString(), playerName.toLowerCase(Locale.ROOT))) {
                    for (String id : pending.getStringList(key)) {
                        if (!pendingIds.contains(id)) pendingIds.add(id);
                    }
                }
            }

            for (String rankId : pendingIds) {
                StoreItem rank = ranks.get(rankId);
                // Ranks deleted from ranks.yml are skipped and left in the file.
                if (rank == null) {
                    plugin.getLogger().warning("Pending rank " + rankId + " for " + playerName + " no longer exists");
                    continue;
                }

                grantRankAsync(uuid, playerName, rank).whenComplete((result, ex) -> {
                    if (ex == null && result.success) {
                        removePendingRank(uuid, playerName, rankId);
                        // The message is sent through the player's scheduler rather than directly
                        // from the grant callback.
                        plugin.getScheduler().runOnEntity(player, () ->
                                player.sendMessage("§a§lRank Received! §7You now have §b" + rank.getMaterial() + "§7!"));
                    } else {
                        // ex is non-null when the grant task itself failed, and result is then
                        // unusable; otherwise the result's error text is used.
                        String err = ex != null ? ex.getMessage() : result.error;
                        logRankError(uuid, playerName, rank, new Exception("Pending grant failed: " + err));
                    }
                });
            }
        });
    }

    /**
     * Removes one rank id from both the UUID list and the lowercased-name list, then rewrites the
     * file under fileLock on an async task.
     */
    private void removePendingRank(java.util.UUID uuid, String playerName, String rankId) {
        //file i/o on async
        plugin.getScheduler().runAsync(() -> {
            synchronized (fileLock) {
                YamlConfiguration pending = YamlConfiguration.loadConfiguration(getPendingRanksFile());
                for (String key : java.util.List.of(uuid.toString(), playerName.toLowerCase(Locale.ROOT))) {
                    List<String> keyPending = new ArrayList<>(pending.getStringList(key));
                    if (keyPending.remove(rankId)) {
                        // Setting null removes the key from the YAML document, so empty lists are
                        // not left behind.
                        pending.set(key, keyPending.isEmpty() ? null : keyPending);
                    }
                }
                // The file is rewritten even when neither list contained the id.
                savePendingRanks(pending);
            }
        });
    }

    // Outcome of dispatching one command: success flag and, on failure, the reason.
    static class DispatchResult {
        final boolean success;
        final String message;

        DispatchResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Runs a command as the console and turns both a false return and a thrown exception into a
     * failed DispatchResult, so callers never see exceptions from the command. A call from any
     * thread other than the global one is refused with an IllegalStateException.
     */
    private DispatchResult dispatchRankCommand(String command) {
        if (!plugin.getScheduler().isGlobalThread()) {
            throw new IllegalStateException("Rank commands must be dispatched on the global/main thread");
        }
        try {
            // dispatchCommand returning false ordinarily means unknown command.
            if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                return new DispatchResult(false, "Command returned false (unknown command or failed)");
            }
            return new DispatchResult(true, null);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to execute command: " + command + " - " + e.getMessage());
            // An exception without a message is described by its class name, so the failure reason
            // is never null.
            return new DispatchResult(false, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * Whole amounts drop their decimals, so 1500.0 becomes 1,500 and 12.5 becomes 12.50, with
     * grouping and decimal marks taken from the default locale.
     */
    private String formatAmount(double amount) {
        if (amount == (long) amount) {
            return String.format("%,d", (long) amount);
        }
        return String.format("%,.2f", amount);
    }

    public static class PurchaseResult {
        public final boolean success;
        public final String message;
        public final String command;

        public PurchaseResult(boolean success, String message, String command) {
            this.success = success;
            this.message = message;
            this.command = command;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Reloads only ranks.yml; the error log in memory is kept.
     */
    public void reload() {
        loadRanks();
    }

    /**
     * Rejects a rank with no name or with a name that is already a key; on success the whole ranks
     * file is rewritten.
     */
    public boolean addRank(StoreItem rank) {
        if (rank.getName() == null || rank.getName().isEmpty()) {
            return false;
        }
        if (ranks.containsKey(rank.getName())) {
            return false;
        }
        ranks.put(rank.getName(), rank);
        saveRanks();
        return true;
    }

    /**
     * The rank is stored under oldKey with its name forced to that key, so this method cannot
     * rename a rank, and saveRanks writes it under the same path.
     */
    public boolean updateRank(String oldKey, StoreItem rank) {
        if (!ranks.containsKey(oldKey)) {
            return false;
        }
        rank.setName(oldKey);
        ranks.put(oldKey, rank);
        saveRanks();
        return true;
    }

    public boolean removeRank(String key) {
        if (!ranks.containsKey(key)) {
            return false;
        }
        ranks.remove(key);
        saveRanks();
        return true;
    }

    /**
     * Writes the in-memory ranks back to ranks.yml with the same key mapping that loadRanks reads.
     * The ranks section is cleared first so removed ranks do not survive. Each rank's path comes
     * from its name, which addRank and updateRank keep equal to its map key.
     */
    public void saveRanks() {
        ranksConfig.set("enabled", enabled);

        ranksConfig.set("ranks", null);

        for (StoreItem rank : ranks.values()) {
            String path = "ranks." + rank.getName();

            ranksConfig.set(path + ".display-name", rank.getMaterial());

            ranksConfig.set(path + ".description", rank.getCategory());

            ranksConfig.set(path + ".permission", rank.getDescription());

            ranksConfig.set(path + ".icon", rank.getImage());

            ranksConfig.set(path + ".price-ingame", rank.getBuyPrice());
            ranksConfig.set(path + ".price-real", rank.getSellPrice());

            ranksConfig.set(path + ".duration", rank.getStock());

            ranksConfig.set(path + ".commands", rank.getCommands());
            ranksConfig.set(path + ".enabled", rank.isEnabled());
        }

        try {
            ranksConfig.save(ranksFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save ranks.yml: " + e.getMessage());
        }
    }

    /**
     * Returns a copy in unspecified order; getEnabledRanks gives the sorted subset of enabled
     * ranks.
     */
    public List<StoreItem> getRanks() {
        return new ArrayList<>(ranks.values());
    }
}
