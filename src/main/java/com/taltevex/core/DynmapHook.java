package com.taltevex.core;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Optional integration with Dynmap.
 *
 * <p>Builds a query string pointing at a player's position on the server's
 * Dynmap web map. When Dynmap is absent or disabled, {@link #isHooked()} is
 * {@code false} and {@link #buildMapLink} returns {@code null}.
 */
public class DynmapHook {

    /**
     * Set once in the constructor. A Dynmap enabled later is not picked up.
     */
    private boolean hooked = false;

    public DynmapHook() {
        // Looked up by the lower-case plugin name "dynmap". A plugin that is present but disabled
        // leaves the hook off.
        Plugin dynmap = Bukkit.getPluginManager().getPlugin("dynmap");
        if (dynmap != null && dynmap.isEnabled()) {
            hooked = true;
            Bukkit.getLogger().info("[TalteVex] Hooked into Dynmap!");
        }
    }

    /** True when Dynmap is present and the integration is active. */
    public boolean isHooked() {
        return hooked;
    }

    /** Identifier of this map integration. */
    public String getMapName() {
        return "dynmap";
    }

    /**
     * Builds a link to the given player's location on the Dynmap map.
     *
     * @param player  the player whose position to centre on
     * @param baseUrl unused
     * @return a URL query string (leading {@code ?}), or {@code null} when the
     *         hook is inactive or {@code player} is null
     */
    public String buildMapLink(Player player, String baseUrl) {
        if (!hooked || player == null) return null;
        String world = player.getWorld().getName();
        int x = player.getLocation().getBlockX();
        int y = player.getLocation().getBlockY();
        int z = player.getLocation().getBlockZ();
        // Uses block coordinates, so a player at x=-0.5 is reported as x=-1. The map name is
        // always "flat" and zoom is 4.
        return String.format("?worldname=%s&mapname=flat&zoom=4&x=%d&y=%d&z=%d", world, x, y, z);
    }
}
