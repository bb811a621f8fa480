/*
 * Maps storage type names to providers, matching names regardless of case and surrounding spaces.
 * Registering a second provider with the same normalized name replaces the first. create returns
 * null when no provider matches, including for a null type.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.storage.Storage;
import com.taltevex.storage.StorageProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StorageProviderRegistry {

    private final Map<String, StorageProvider> providers = new HashMap<>();

    public void register(StorageProvider provider) {
        if (provider == null || provider.getType() == null) return;
        providers.put(normalizeType(provider.getType()), provider);
    }

    public Storage create(String type, TalteVexPlugin plugin) {
        StorageProvider provider = providers.get(normalizeType(type));
        if (provider == null) return null;
        return provider.create(plugin);
    }

    /**
     * A null type becomes the empty string, so the lookup simply misses instead of throwing.
     */
    private String normalizeType(String type) {
        if (type == null) return "";
        return type.toLowerCase(Locale.ROOT).trim();
    }
}
