package com.taltevex.core;

import com.taltevex.economy.EconomyProvider;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps a configured {@code economy} provider name onto the matching
 * {@link EconomyProvider}.
 *
 * <p>Names are normalised by stripping non-alphanumerics and upper-casing, so
 * the config value {@code Player Points}, {@code player_points} and
 * {@code PlayerPoints} all resolve to the same provider.
 */
public class EconomyRegistry {

    /**
     * Keyed by normalised name and kept in registration order. A second provider whose name
     * normalises to the same key replaces the first.
     */
    private final Map<String, EconomyProvider> providers = new LinkedHashMap<>();

    /** Registers a provider under its own {@link EconomyProvider#getName() name}. */
    public void register(EconomyProvider provider) {
        if (provider == null || provider.getName() == null) return;
        String key = normalizeName(provider.getName());
        if (!key.isEmpty()) {
            providers.put(key, provider);
        }
    }

    /**
     * Returns the provider registered for the given configured name, or
     * {@code null} when no provider matches.
     */
    public EconomyProvider getProvider(String configuredName) {
        String key = normalizeName(configuredName);
        // Null or punctuation-only names normalise to empty and never match, so they return null
        // rather than any provider.
        if (key.isEmpty()) return null;
        return providers.get(key);
    }

    /** Display names of every registered provider. */
    public Set<String> getProviderNames() {
        Set<String> names = new HashSet<>();
        for (EconomyProvider provider : providers.values()) {
            names.add(provider.getName());
        }
        return names;
    }

    /** Strips non-alphanumerics and upper-cases so names tolerate formatting. */
    public static String normalizeName(String name) {
        if (name == null) return "";
        // Example: "Player Points" and "player_points" both become "PLAYERPOINTS".
        return name.replaceAll("[^A-Za-z0-9]", "").trim().toUpperCase();
    }
}
