package com.taltevex.hooks;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Bridge to one permission plugin: prefixes, suffixes and groups of a player. Hooks are picked
 * by PermissionHookRegistry in the configured order; the first available one is used.
 */
public interface PermissionHook {

    /** Name of the permission plugin behind this hook. */
    String getName();

    /** Whether the permission plugin is present and usable. */
    boolean isAvailable();

    String getPrefix(Player player);

    String getSuffix(Player player);

    String getPrimaryGroup(Player player);

    boolean hasGroup(Player player, String group);

    /** Grant a group without expiry. */
    boolean addGroup(Player player, String group);

    /** Grant a group for a limited time, where the permission plugin supports it. */
    boolean addGroup(Player player, String group, int days);

    boolean removeGroup(Player player, String group);

    boolean setPrimaryGroup(Player player, String group);

    /** The player's groups. */
    List<String> getGroups(Player player);

    /** Every group the permission plugin knows. */
    List<String> getAllGroups();
}
