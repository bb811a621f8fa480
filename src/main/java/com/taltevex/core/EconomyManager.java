/*
 * Chooses the one economy provider the store charges through. The constructor registers the
 * PlayerPoints and Vault providers, then calls reloadEconomy. reloadEconomy applies the points
 * ratio and picks the active provider. It uses the configured store.economy.type, or for AUTO the
 * first available name in the settings' economy order. Registering a provider later can repeat
 * that choice through updateActiveProvider. getActiveProvider may return null, which hasEconomy
 * reports as false.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.economy.EconomyProvider;

import java.util.List;
import java.util.Set;

public class EconomyManager {

    private final TalteVexPlugin plugin;
    /**
     * Null whenever no registered provider matched and was available at the last selection.
     */
    private EconomyProvider activeProvider;
    private final EconomyRegistry providers = new EconomyRegistry();
    /**
     * Kept as a field so every reload can push the configured points ratio into it.
     */
    private final PlayerPointsEconomyProvider playerPointsProvider = new PlayerPointsEconomyProvider();

    public EconomyManager(TalteVexPlugin plugin) {
        this.plugin = plugin;
        registerProvider(playerPointsProvider);
        registerProvider(new VaultEconomyProvider());
        reloadEconomy();
    }

    public void reloadEconomy() {
        int ratio = plugin.getConfig().getInt("store.economy.playerpoints.points-per-unit", PlayerPointsEconomyProvider.POINTS_PER_UNIT);
        // Values such as 0 or 2000000 are logged and replaced by the provider's default constant
        // instead of being applied.
        if (ratio < 1 || ratio > 1_000_000) {
            plugin.getLogger().warning(
                "store.economy.playerpoints.points-per-unit must be 1-1000000 (got " + ratio
                + "), using 100");
            ratio = PlayerPointsEconomyProvider.POINTS_PER_UNIT;
        }
        playerPointsProvider.setRatio(ratio);

        String configType = plugin.getConfig().getString("store.economy.type", "AUTO");
        String normalizedType = EconomyRegistry.normalizeName(configType);

        // Cleared first so a failed selection leaves no stale provider from an earlier reload.
        activeProvider = null;

        if ("AUTO".equals(normalizedType)) {
            // The first name that is both registered and available wins; names with no registered
            // provider are skipped.
            for (String name : plugin.getSettings().getEconomyOrder()) {
                EconomyProvider provider = providers.getProvider(name);
                if (provider != null && provider.isAvailable()) {
                    activeProvider = provider;
                    plugin.getLogger().info("Using " + provider.getName() + " for economy.");
                    break;
                }
            }
        } else {
            EconomyProvider provider = providers.getProvider(normalizedType);
            if (provider != null && provider.isAvailable()) {
                activeProvider = provider;
                plugin.getLogger().info("Using " + provider.getName() + " for economy.");
            } else {
                plugin.getLogger().warning(configType + " requested but not available!");
            }
        }

        // A disabled store stays silent about a missing economy.
        if (activeProvider == null && plugin.getSettings().isStoreEnabled()) {
            plugin.getLogger().warning(
                "No economy plugin found (Vault + an economy, or PlayerPoints): "
                + "the web store stays hidden until one is installed.");
        }
    }

    public EconomyProvider getActiveProvider() {
        return activeProvider;
    }

    public EconomyProvider getProvider(String name) {
        return providers.getProvider(name);
    }

    public boolean hasEconomy() {
        return activeProvider != null;
    }

    public void registerProvider(EconomyProvider provider) {
        if (provider == null) return;
        providers.register(provider);
        updateActiveProvider(provider);
    }

    public Set<String> getProviderNames() {
        return providers.getProviderNames();
    }

    private void updateActiveProvider(EconomyProvider newProvider) {
        if (newProvider == null || !newProvider.isAvailable()) return;

        String configType = EconomyRegistry.normalizeName(
            plugin.getConfig().getString("store.economy.type", "AUTO"));

        if ("AUTO".equals(configType)) {
            // With nothing active yet, any available newcomer triggers a full reselection.
            if (activeProvider == null) {
                reloadEconomy();
                return;
            }

            List<String> order = plugin.getSettings().getEconomyOrder();
            int newPriority = priorityOf(newProvider.getName(), order);
            int currentPriority = priorityOf(activeProvider.getName(), order);

            // Reselects only when the newcomer ranks strictly earlier. For example, with order [A,
            // B] and B active, registering A gives 0 < 1 and reloads. An unlisted newcomer ranks
            // Integer.MAX_VALUE and never does.
            if (newPriority < currentPriority) {
                reloadEconomy();
            }
            return;
        }

        // With an explicit type, only a provider whose normalized name matches it triggers a
        // reload.
        if (configType.equals(EconomyRegistry.normalizeName(newProvider.getName()))) {
            reloadEconomy();
        }
    }

    // Position in the configured order; providers not listed rank last.
    private int priorityOf(String providerName, List<String> order) {
        String target = EconomyRegistry.normalizeName(providerName);
        for (int i = 0; i < order.size(); i++) {
            if (EconomyRegistry.normalizeName(order.get(i)).equals(target)) return i;
        }
        return Integer.MAX_VALUE;
    }
}
