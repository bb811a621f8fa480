/*
 * Reads a player's skin texture URL from SkinsRestorer entirely by reflection. If the plugin is
 * enabled, the constructor resolves the API object, its player storage and the
 * getSkinOfPlayer(UUID) method; isReady reports whether all three steps succeeded. getSkinUrl
 * calls that method and takes the returned property's value as base64 text. decodeSkinUrl then
 * pulls the SKIN url out of that text by string search. Every failure ends in null rather than an
 * exception.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class SkinsRestorerHook {

    private final TalteVexPlugin plugin;
    /**
     * Fixed at construction, so a plugin enabled later is not picked up.
     */
    private final boolean enabled;

    // Reflection objects
    private Object skinsRestorerApi;
    /**
     * These stay null when initialisation fails; getSkinUrl and isReady treat that as not ready.
     */
    private Object playerStorage;
    private Method getSkinMethod;
    private Method getValueMethod; // cached getValue() of the skin property

    public SkinsRestorerHook(TalteVexPlugin plugin) {
        this.plugin = plugin;
        Plugin skinsRestorer = Bukkit.getPluginManager().getPlugin("SkinsRestorer");
        this.enabled = skinsRestorer != null && skinsRestorer.isEnabled();

        if (enabled) {
            plugin.getLogger().info("Hooks: SkinsRestorer found, initializing...");
            initApi();
        }
    }

    private void initApi() {
        try {
            // 1. Get API Instance
            // Try 'SkinsRestorerProvider.get()' first, then 'SkinsRestorer.getApi()'
            try {
                Class<?> providerClass = Class.forName("net.skinsrestorer.api.SkinsRestorerProvider");
                skinsRestorerApi = providerClass.getMethod("get").invoke(null);
            } catch (ClassNotFoundException e) {
                Class<?> oldApiClass = Class.forName("net.skinsrestorer.api.SkinsRestorer");
                skinsRestorerApi = oldApiClass.getMethod("getApi").invoke(null);
            }

            if (skinsRestorerApi == null) {
                plugin.getLogger().warning("SkinsRestorer API returned null");
                return;
            }

            // 2. Get PlayerStorage
            Method getStorageMethod = skinsRestorerApi.getClass().getMethod("getPlayerStorage");
            playerStorage = getStorageMethod.invoke(skinsRestorerApi);

            // A null storage leaves getSkinMethod null, so the hook reports not ready.
            if (playerStorage != null) {
                getSkinMethod = playerStorage.getClass().getMethod("getSkinOfPlayer", UUID.class);
                plugin.getLogger().info("Hooks: SkinsRestorer API initialized successfully.");
            }
        } catch (ClassNotFoundException e) {
            plugin.getLogger().info("SkinsRestorer API not found (incompatible version?)");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to initialize SkinsRestorer reflection", e);
        }
    }

    public String getSkinUrl(UUID uuid) {
        if (!enabled || playerStorage == null || getSkinMethod == null)
            return null;

        try {
            // Expected to return an Optional
            Object optional = getSkinMethod.invoke(playerStorage, uuid);

            if (optional instanceof Optional && ((Optional<?>) optional).isPresent()) {
                Object property = ((Optional<?>) optional).get();

                // Resolved from the first property returned and reused afterwards, so later
                // properties are assumed to share that class.
                if (getValueMethod == null) {
                    getValueMethod = property.getClass().getMethod("getValue");
                }

                Object value = getValueMethod.invoke(property);
                if (value == null)
                    return null;

                return decodeSkinUrl(value.toString());
            }
        } catch (Exception e) {
            // Logged at FINE, so lookup errors are silent at default log levels.
            plugin.getLogger().log(Level.FINE, "Error fetching skin from SkinsRestorer", e);
        }
        return null;
    }

    private String decodeSkinUrl(String base64) {
        try {
            // new String without a charset decodes with the platform default charset. Malformed
            // base64 throws IllegalArgumentException, which the catch below turns into null.
            String decoded = new String(Base64.getDecoder().decode(base64));

            // Find the SKIN url by plain string search in the decoded JSON
            int skinIndex = decoded.indexOf("\"SKIN\"");
            if (skinIndex == -1)
                return null;

            int urlIndex = decoded.indexOf("\"url\"", skinIndex);
            if (urlIndex == -1)
                return null;

            int colonIndex = decoded.indexOf(":", urlIndex);
            if (colonIndex == -1)
                return null;

            int firstQuote = decoded.indexOf("\"", colonIndex + 1);
            if (firstQuote == -1)
                return null;

            int secondQuote = decoded.indexOf("\"", firstQuote + 1);
            if (secondQuote == -1)
                return null;

            // For decoded text like {"textures":{"SKIN":{"url":"abc"}}}, the search finds "SKIN",
            // the next "url" key, its colon and the quotes around abc, and returns abc. Any step
            // that finds nothing returns null.
            return decoded.substring(firstQuote + 1, secondQuote);

        } catch (Exception e) {
            return null;
        }
    }

    public boolean isReady() {
        return enabled && playerStorage != null && getSkinMethod != null;
    }
}
