/*
 * Maps config keys to lazily built permission hooks, each gated on a named server plugin. getHook
 * walks the configured order and builds hooks until one reports itself available. Unknown keys,
 * disabled plugins and factories that throw are skipped, and null is returned when none qualifies.
 */
package com.taltevex.core;

import com.taltevex.TalteVexPlugin;
import com.taltevex.hooks.PermissionHook;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class PermissionHookRegistry {

    private final TalteVexPlugin plugin;
    /**
     * Keys are stored trimmed and upper-cased; registering the same key again replaces the earlier
     * entry.
     */
    private final Map<String, HookEntry> hooks = new LinkedHashMap<>();

    public PermissionHookRegistry(TalteVexPlugin plugin) {
        this.plugin = plugin;
        registerDefaults();
    }

    public void register(String key, String pluginName, Supplier<PermissionHook> factory) {
        if (factory == null) return;
        String normalized = normalizeKey(key);
        if (normalized.isEmpty()) return;
        hooks.put(normalized, new HookEntry(pluginName, factory));
    }

    public PermissionHook getHook() {
        // Each call runs the factories again and builds new hook instances; for the LuckPerms hook
        // this also replaces its shared listener.
        for (String name : plugin.getSettings().getPermissionOrder()) {
            String key = normalizeKey(name);
            HookEntry entry = hooks.get(key);
            if (entry == null) {
                plugin.getLogger().warning("Unknown permission hook in config: " + name);
                continue;
            }
            if (!isPluginEnabled(entry.pluginName)) continue;
            PermissionHook hook;
            try {
                hook = entry.factory.get();
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to initialize permission hook " + name + ": " + e.getMessage());
                continue;
            }
            // A hook that builds but reports itself unavailable is passed over, and the next
            // configured name is tried.
            if (hook != null && hook.isAvailable()) {
                return hook;
            }
        }
        return null;
    }

    private void registerDefaults() {
        register("LUCKPERMS", "LuckPerms", () -> new LuckPermsHook(plugin));
        register("PERMISSIONSEX", "PermissionsEx", () -> new PermissionsExHook(plugin.getLogger()));
        register("ESSENTIALSX", "Essentials", () -> new EssentialsPermissionProvider(plugin.getLogger()));
        register("ZPERMISSIONS", "zPermissions", () -> new ZPermissionsHook(plugin.getLogger()));
        register("ULTRAPERMISSIONS", "UltraPermissions", () -> new UltraPermissionsHook(plugin.getLogger()));
    }

    private boolean isPluginEnabled(String name) {
        // An entry without a plugin name is not gated on any plugin.
        if (name == null || name.isEmpty()) return true;
        return plugin.getServer().getPluginManager().isPluginEnabled(name);
    }

    private String normalizeKey(String key) {
        // Trimming and upper-casing lets config entries such as " luckperms" match the registered
        // "LUCKPERMS".
        return key == null ? "" : key.trim().toUpperCase();
    }

    static class HookEntry {
        final String pluginName;
        final Supplier<PermissionHook> factory;

        HookEntry(String pluginName, Supplier<PermissionHook> factory) {
            this.pluginName = pluginName;
            this.factory = factory;
        }
    }
}
