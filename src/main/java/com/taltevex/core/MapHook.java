/*
 * Finds a web map plugin and builds its address from the configured web bind address and a fixed
 * port for each plugin, unless maps are turned off in settings. A maps URL in settings overrides
 * the detected one when it is non-empty and not "auto", and availability follows whichever URL
 * results.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;

import org.bukkit.Bukkit;

public class MapHook {
    private static final String HTTP_PREFIX = "http://";
    private final TalteVexPlugin plugin;
    private String mapName = null;
    private String mapUrl = null;

    public MapHook(TalteVexPlugin plugin) {
        this.plugin = plugin;
        detectMap();
    }

    public void detectMap() {
        // With maps turned off, the detected fields stay null, but a configured override URL still
        // makes getMapUrl return a value.
        if (!plugin.getSettings().isMapsEnabled()) return;

        // The first enabled plugin in this order wins, and each name is checked in two casings.
        // Fields are only assigned on a match, so a later call that finds nothing keeps the
        // earlier values.
        if (Bukkit.getPluginManager().isPluginEnabled("dynmap") || Bukkit.getPluginManager().isPluginEnabled("Dynmap")) {
            mapName = "Dynmap";
            mapUrl = HTTP_PREFIX + resolveHost() + ":8123";
            plugin.getLogger().info("Hooked into Dynmap! URL: " + mapUrl);
        } else if (Bukkit.getPluginManager().isPluginEnabled("BlueMap") || Bukkit.getPluginManager().isPluginEnabled("bluemap")) {
            mapName = "BlueMap";
            mapUrl = HTTP_PREFIX + resolveHost() + ":8100";
            plugin.getLogger().info("Hooked into BlueMap! URL: " + mapUrl);
        } else if (Bukkit.getPluginManager().isPluginEnabled("Pl3xMap") || Bukkit.getPluginManager().isPluginEnabled("pl3xmap")) {
            mapName = "Pl3xMap";
            mapUrl = HTTP_PREFIX + resolveHost() + ":8080";
            plugin.getLogger().info("Hooked into Pl3xMap! URL: " + mapUrl);
        } else if (Bukkit.getPluginManager().isPluginEnabled("squaremap") || Bukkit.getPluginManager().isPluginEnabled("Squaremap")) {
            mapName = "Squaremap";
            mapUrl = HTTP_PREFIX + resolveHost() + ":8080";
            plugin.getLogger().info("Hooked into Squaremap! URL: " + mapUrl);
        }
    }

    private String resolveHost() {
        String bind = plugin.getConfig().getString("web.address", "0.0.0.0");
        // The wildcard bind address is swapped for the literal "{host}" text; any other configured
        // address is used verbatim in the URL.
        if ("0.0.0.0".equals(bind)) {
            return "{host}";
        }
        return bind;
    }

    public boolean isMapAvailable() {
        // A map is there when it has an address: a configured one, or a detected one for "auto".
        return getMapUrl() != null;
    }

    public String getMapName() {
        // Reports "Custom" when nothing was detected, for example when only an override URL is
        // configured.
        return mapName != null ? mapName : "Custom";
    }

    public String getMapUrl() {
        String override = plugin.getSettings().getMapsUrl();
        // "auto" is matched without regard to case, so "AUTO" also falls through to the detected
        // URL.
        if (override != null && !override.isEmpty() && !"auto".equalsIgnoreCase(override)) {
            return override;
        }
        return mapUrl;
    }
}
