package com.taltevex.api;

import com.taltevex.data.InventoryData;
import com.taltevex.economy.EconomyProvider;
import com.taltevex.hooks.PermissionHook;
import com.taltevex.providers.ItemProvider;
import com.taltevex.storage.StorageProvider;
import com.taltevex.web.routes.RouteRegistrar;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.plugin.Plugin;

/**
 * Public API of the plugin, registered with the Bukkit services manager. Gives other plugins
 * player data, leaderboards and statistics, and lets them add item, economy, storage, route and
 * permission providers.
 */
public interface TalteVexApi {

    /**
     * The player's data as the web view shows it; empty when the player is unknown or not enabled.
     */
    Optional<InventoryData> getPlayerData(UUID playerUuid);

    /**
     * Looks the player up by name, then answers as {@link #getPlayerData(UUID)}.
     */
    Optional<InventoryData> getPlayerData(String playerName);

    /**
     * Whether the player is enabled and shares at least one feature on the web.
     */
    boolean isVisible(UUID playerUuid);

    /**
     * Web profile URL of the player; empty when the player's data is not available.
     */
    Optional<String> getProfileUrl(String playerName);

    /**
     * Ids of the current leaderboards.
     */
    List<String> getLeaderboardIds();

    /**
     * Ranked entries of one leaderboard; empty for an unknown id.
     */
    List<LeaderboardEntry> getLeaderboard(String id);

    /**
     * Register a custom statistic; one with the same id replaces the earlier one.
     */
    void registerStatistic(CustomStatistic statistic);

    /**
     * Remove every statistic registered by the given plugin.
     */
    void unregisterStatistics(Plugin owner);

    /**
     * The registered custom statistics.
     */
    Collection<CustomStatistic> getStatistics();

    /**
     * Register an item provider; one with the same name replaces the earlier one.
     */
    void registerItemProvider(ItemProvider provider);

    /**
     * The item provider with the given name, or null.
     */
    ItemProvider getItemProvider(String name);

    /**
     * Names of the registered item providers.
     */
    Set<String> getItemProviderNames();

    /**
     * Register an economy provider.
     */
    void registerEconomyProvider(EconomyProvider provider);

    /**
     * The economy provider with the given name, or null.
     */
    EconomyProvider getEconomyProvider(String name);

    /**
     * Names of the registered economy providers.
     */
    Set<String> getEconomyProviderNames();

    /**
     * Register a storage backend.
     */
    void registerStorageProvider(StorageProvider provider);

    /**
     * Add web routes; a running web server receives them at once.
     */
    void registerRouteRegistrar(RouteRegistrar routeRegistrar);

    /**
     * Drop a registrar added by {@link #registerRouteRegistrar}, so a later web server start no
     * longer adds its routes; routes already registered answer until the web server restarts.
     */
    void unregisterRouteRegistrar(RouteRegistrar routeRegistrar);

    /**
     * Register a permission hook under a key, used only while the named plugin is enabled.
     */
    void registerPermissionHook(String name, String plugin, Supplier<PermissionHook> supplier);

    /**
     * Register a ready permission hook under a key.
     */
    void registerPermissionHook(String name, PermissionHook hook);
}
