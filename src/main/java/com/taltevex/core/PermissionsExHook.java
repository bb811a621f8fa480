/*
 * Wraps PermissionsEx through reflection. The constructor looks the plugin up once and sets the
 * availability flag. Queries walk the chain from permission manager to user (found by player name)
 * to that user's groups or prefix. Changes are sent as "pex user <name> group ..." console
 * commands. Every call catches its own exceptions and returns null, false or an empty list; all
 * except getPrefix log the failure through logFailure first.
 */
package com.taltevex.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Permissions hook for PermissionsEx.
 */
public class PermissionsExHook extends AbstractPermissionHook {

    private static final String GET_PERMISSION_MANAGER_METHOD = "getPermissionManager";
    private static final String GET_USER_METHOD = "getUser";
    private static final String GET_GROUPS_METHOD = "getGroups";
    private static final String PEX_USER_COMMAND_PREFIX = "pex user ";

    /**
     * Held as Object and reached only through reflection. It stays null if the plugin was absent
     * or disabled at construction.
     */
    private Object plugin;
    private boolean available;

    public PermissionsExHook(Logger logger) {
        super(logger);
        hookPlugin();
    }

    private void hookPlugin() {
        try {
            Plugin pexPlugin = Bukkit.getPluginManager().getPlugin("PermissionsEx");
            // A missing or disabled plugin leaves available false without logging, and the hook
            // never re-checks later.
            if (pexPlugin != null && pexPlugin.isEnabled()) {
                this.plugin = pexPlugin;
                this.available = true;
                logger.info("Hooked into PermissionsEx!");
            }
        } catch (Exception e) {
            available = false;
            logger.warning("Failed to hook PermissionsEx: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "PermissionsEx";
    }

    @Override
    public boolean isAvailable() {
        // Both conditions are needed because plugin stays null when the lookup found nothing.
        return available && plugin != null;
    }

    @Override
    public String getPrefix(Player player) {
        try {
            Object permManager = plugin.getClass().getMethod(GET_PERMISSION_MANAGER_METHOD).invoke(plugin);
            Object user = permManager.getClass().getMethod(GET_USER_METHOD, String.class).invoke(permManager, player.getName());
            // A failure here returns null without logging, unlike the other lookups.
            return (String) user.getClass().getMethod("getPrefix").invoke(user);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getPrimaryGroup(Player player) {
        try {
            Method permManagerMethod = plugin.getClass().getMethod(GET_PERMISSION_MANAGER_METHOD);
            Object permManager = permManagerMethod.invoke(plugin);

            Method userMethod = permManager.getClass().getMethod(GET_USER_METHOD, String.class);
            Object user = userMethod.invoke(permManager, player.getName());

            Method groupMethod = user.getClass().getMethod(GET_GROUPS_METHOD);
            String[] groups = (String[]) groupMethod.invoke(user);
            // The first group the user object reports is treated as primary. A null or empty array
            // gives null.
            return groups != null && groups.length > 0 ? groups[0] : null;
        } catch (Exception e) {
            logFailure("getPrimaryGroup", player.getName(), e);
            return null;
        }
    }

    @Override
    public boolean addGroup(Player player, String group) {
        // The result says whether the console command was dispatched to a handler, not whether
        // PermissionsEx actually changed the user's groups.
        return runConsoleCommand(PEX_USER_COMMAND_PREFIX + player.getName() + " group add " + group);
    }

    @Override
    public boolean addGroup(Player player, String group, int duration) {
        // Temporary groups are not handled here; the group is added permanently
        logger.warning("PermissionsEx does not support temporary groups via API, granting permanent");
        return addGroup(player, group);
    }

    @Override
    public boolean removeGroup(Player player, String group) {
        return runConsoleCommand(PEX_USER_COMMAND_PREFIX + player.getName() + " group remove " + group);
    }

    @Override
    public boolean hasGroup(Player player, String group) {
        try {
            Method permManagerMethod = plugin.getClass().getMethod(GET_PERMISSION_MANAGER_METHOD);
            Object permManager = permManagerMethod.invoke(plugin);

            Method userMethod = permManager.getClass().getMethod(GET_USER_METHOD, String.class);
            Object user = userMethod.invoke(permManager, player.getName());

            Method groupMethod = user.getClass().getMethod(GET_GROUPS_METHOD);
            String[] groups = (String[]) groupMethod.invoke(user);

            if (groups == null) {
                return false;
            }

            for (String g : groups) {
                // Matching ignores case, so "Admin" matches a stored "admin".
                if (g.equalsIgnoreCase(group)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            logFailure("hasGroup", player.getName(), e);
            return false;
        }
    }

    @Override
    public List<String> getGroups(Player player) {
        try {
            Method permManagerMethod = plugin.getClass().getMethod(GET_PERMISSION_MANAGER_METHOD);
            Object permManager = permManagerMethod.invoke(plugin);

            Method userMethod = permManager.getClass().getMethod(GET_USER_METHOD, String.class);
            Object user = userMethod.invoke(permManager, player.getName());

            Method groupMethod = user.getClass().getMethod(GET_GROUPS_METHOD);
            String[] groups = (String[]) groupMethod.invoke(user);

            // Arrays.asList gives a fixed-size list backed by the returned array; the fallback is
            // a fresh empty list.
            return groups != null ? Arrays.asList(groups) : new ArrayList<>();
        } catch (Exception e) {
            logFailure("getGroups", player.getName(), e);
            return new ArrayList<>();
        }
    }

    @Override
    public List<String> getAllGroups() {
        try {
            Method permManagerMethod = plugin.getClass().getMethod(GET_PERMISSION_MANAGER_METHOD);
            Object permManager = permManagerMethod.invoke(plugin);

            Method groupNamesMethod = permManager.getClass().getMethod("getGroupNames");
            String[] groupNames = (String[]) groupNamesMethod.invoke(permManager);

            return groupNames != null ? Arrays.asList(groupNames) : new ArrayList<>();
        } catch (Exception e) {
            // "all groups" stands where the other calls pass a player name, since no player is
            // involved.
            logFailure("getAllGroups", "all groups", e);
            return new ArrayList<>();
        }
    }

    @Override
    public boolean setPrimaryGroup(Player player, String group) {
        // Done through the "group set" console command
        return runConsoleCommand(PEX_USER_COMMAND_PREFIX + player.getName() + " group set " + group);
    }

    private boolean runConsoleCommand(String command) {
        try {
            // Runs as the console sender rather than as any player. Exceptions are logged with the
            // full command text and reported as false.
            return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } catch (Exception e) {
            logFailure("executeCommand", command, e);
            return false;
        }
    }
}
