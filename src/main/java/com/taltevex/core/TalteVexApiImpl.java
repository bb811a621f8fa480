/*
 * Implements the public API by delegating to the plugin's managers, adding null checks and the
 * visibility rules from DataManager. A lookup by name resolves to a UUID and goes through the UUID
 * path, so both lookups get the same enabled check and view filtering. This class owns the
 * registry of custom statistics, keyed by id in a concurrent map. Each registration or removal
 * invalidates the leaderboard cache, and as a Bukkit listener it drops a plugin's statistics when
 * that plugin is disabled. Provider, storage, route and permission-hook calls pass straight to the
 * plugin or its managers.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.api.CustomStatistic;
import com.taltevex.api.TalteVexApi;
import com.taltevex.data.DataManager;
import com.taltevex.data.InventoryData;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class TalteVexApiImpl implements TalteVexApi, Listener {

    private final TalteVexPlugin plugin;
    /**
     * Keyed by statistic id, so registering a second statistic with the same id replaces the
     * first. The concurrent map tolerates registrations and reads from different threads.
     */
    private final Map<String, CustomStatistic> statistics = new ConcurrentHashMap<>();

    public TalteVexApiImpl(TalteVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Optional<InventoryData> getPlayerData(UUID playerUuid) {
        DataManager dm = plugin.getDataManager();
        // A player who has not enabled sharing gets an empty result, the same as an unknown
        // player.
        if (playerUuid == null || dm == null || !dm.isEnabledFor(playerUuid)) {
            return Optional.empty();
        }
        // Data passes through filterForView, so callers see only what the view allows. A null
        // result becomes empty.
        return Optional.ofNullable(dm.filterForView(dm.getData(playerUuid)));
    }

    @Override
    public Optional<InventoryData> getPlayerData(String playerName) {
        DataManager dm = plugin.getDataManager();
        if (playerName == null || dm == null) {
            return Optional.empty();
        }
        InventoryData data = dm.getDataByName(playerName);
        // Resolves the name to a UUID and re-enters the UUID overload, so the enabled check and
        // the filtering still apply.
        return data == null ? Optional.empty() : getPlayerData(UUID.fromString(data.getPlayerUuid()));
    }

    @Override
    public boolean isVisible(UUID playerUuid) {
        DataManager dm = plugin.getDataManager();
        if (playerUuid == null || dm == null || !dm.isEnabledFor(playerUuid)) {
            return false;
        }
        // The player is visible if at least one of these four features is enabled. With none
        // enabled the result is false.
        for (String featureId : new String[]{"inventory", "enderchest", "statistics", "advancements"}) {
            if (dm.isFeatureEnabled(playerUuid, featureId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Optional<String> getProfileUrl(String playerName) {
        Optional<InventoryData> data = getPlayerData(playerName);
        if (data.isEmpty()) return Optional.empty();
        // Falls back to localhost on the configured web port when no base URL is set.
        String base = plugin.getSettings().getBaseUrl();
        if (base == null || base.isBlank()) {
            base = "http://localhost:" + plugin.getSettings().getWebPort();
        }
        // Strips any run of trailing slashes so that appending "/?player=" never produces a double
        // slash.
        base = base.replaceAll("/+$", "");
        // Uses the stored player name rather than the caller's input, URL-encoded so that a space
        // becomes "+".
        return Optional.of(base + "/?player=" + URLEncoder.encode(data.get().getPlayerName(), StandardCharsets.UTF_8));
    }

    @Override
    public List<String> getLeaderboardIds() {
        LeaderboardManager leaderboards = plugin.getLeaderboardManager();
        if (leaderboards == null) return List.of();
        // Immutable copy so callers cannot change the manager's board map.
        return List.copyOf(leaderboards.getBoards().keySet());
    }

    @Override
    public List<com.taltevex.api.LeaderboardEntry> getLeaderboard(String id) {
        LeaderboardManager leaderboards = plugin.getLeaderboardManager();
        // An unknown id and an absent leaderboard manager both give an empty list.
        LeaderboardManager.Leaderboard leaderboard = leaderboards != null ? leaderboards.getBoardById(id) : null;
        if (leaderboard == null) return List.of();
        // Converts internal entries into API entries by parsing the stored uuid string and
        // formatting each value with the board's unit.
        List<com.taltevex.api.LeaderboardEntry> entries = new ArrayList<>(leaderboard.entries().size());
        for (LeaderboardManager.LeaderboardEntryData entry : leaderboard.entries()) {
            entries.add(new com.taltevex.api.LeaderboardEntry(
                entry.rank(), entry.name(), UUID.fromString(entry.uuid()),
                entry.value(), LeaderboardManager.formatValue(leaderboard.unit(), entry.value()), entry.online()
            ));
        }
        return entries;
    }

    @Override public void registerStatistic(CustomStatistic statistic) {
        if (statistic == null) throw new IllegalArgumentException("statistic");
        // Invalidating the leaderboards lets the new statistic appear when they are next built.
        statistics.put(statistic.getId(), statistic);
        refreshLeaderboard();
        plugin.getLogger().info("Statistic '" + statistic.getId() + "' registered by " + statistic.getOwner().getName());
    }

    @Override public void unregisterStatistics(Plugin owner) {
        if (owner == null) return;
        // Invalidates only when at least one statistic was actually removed.
        if (statistics.values().removeIf(s -> s.getOwner().equals(owner))) {
            refreshLeaderboard();
        }
    }

    /**
     * Returns a snapshot for external callers. getRegisteredStatistics below returns the live view
     * instead.
     */
    @Override public Collection<CustomStatistic> getStatistics() { return List.copyOf(statistics.values()); }
    public Collection<CustomStatistic> getRegisteredStatistics() { return statistics.values(); }

    /**
     * Builds metrics only for statistics flagged for the leaderboard, taking each one's id, unit
     * id and display name.
     */
    public List<LeaderboardManager.Metric> getLeaderboardStatistics() {
        List<LeaderboardManager.Metric> result = new ArrayList<>();
        for (CustomStatistic statistic : statistics.values()) {
            if (statistic.isLeaderboard()) {
                result.add(new LeaderboardManager.Metric(
                    statistic.getId(), statistic.getUnit().id(), statistic.getDisplayName()
                ));
            }
        }
        return result;
    }

    private void refreshLeaderboard() {
        LeaderboardManager leaderboards = plugin.getLeaderboardManager();
        if (leaderboards != null) leaderboards.invalidate();
    }

    /**
     * Bukkit delivers this event only while this object is registered as a listener. It removes
     * the statistics owned by the plugin being disabled.
     */
    @EventHandler
    public void onPluginDisable(org.bukkit.event.server.PluginDisableEvent event) {
        unregisterStatistics(event.getPlugin());
    }

    @Override public void registerItemProvider(com.taltevex.providers.ItemProvider provider) { plugin.registerItemProvider(provider); }
    @Override public com.taltevex.providers.ItemProvider getItemProvider(String name) { return plugin.getItemProvider(name); }
    @Override public java.util.Set<String> getItemProviderNames() { return plugin.getItemProviderNames(); }

    @Override public void registerEconomyProvider(com.taltevex.economy.EconomyProvider provider) {
        plugin.getEconomyManager().registerProvider(provider);
    }
    @Override public com.taltevex.economy.EconomyProvider getEconomyProvider(String name) {
        return plugin.getEconomyManager().getProvider(name);
    }
    @Override public java.util.Set<String> getEconomyProviderNames() {
        return plugin.getEconomyManager().getProviderNames();
    }

    @Override public void registerStorageProvider(com.taltevex.storage.StorageProvider provider) {
        plugin.getDataManager().registerStorage(provider);
    }

    @Override public void registerRouteRegistrar(com.taltevex.web.routes.RouteRegistrar routeRegistrar) { plugin.addRoute(routeRegistrar); }
    @Override public void unregisterRouteRegistrar(com.taltevex.web.routes.RouteRegistrar routeRegistrar) { plugin.removeRoute(routeRegistrar); }
    /**
     * The parameter named plugin shadows the field, so this.plugin is needed to reach the main
     * plugin.
     */
    @Override public void registerPermissionHook(String name, String plugin, java.util.function.Supplier<com.taltevex.hooks.PermissionHook> supplier) {
        this.plugin.registerPermissionHook(name, plugin, supplier);
    }
    @Override public void registerPermissionHook(String name, com.taltevex.hooks.PermissionHook hook) { plugin.registerPermissionHook(name, hook); }
}
