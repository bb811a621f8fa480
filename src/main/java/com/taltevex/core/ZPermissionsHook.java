/*
 * Adapts zPermissions to the permission-hook interface by calling methods on the plugin object by
 * name through reflection. The constructor looks the plugin up once. Each operation then resolves
 * its method on the object's runtime class, passes the player's name and converts the result. A
 * change reports true whenever the invocation does not throw. Failures are logged through
 * logFailure and mapped to null, false or an empty list, except in getPrefix, which returns null
 * without logging.
 */
package com.taltevex.core;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Permissions hook for zPermissions.
 */
public class ZPermissionsHook extends AbstractPermissionHook {

    /**
     * Kept as Object, so every call looks up its method by name on the runtime class.
     */
    private Object hookedPlugin;
    private boolean available;

    public ZPermissionsHook(Logger logger) {
        super(logger);
        hookPlugin();
    }

    private void hookPlugin() {
        try {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("zPermissions");
            // A missing or disabled plugin leaves available false without logging, and it is never
            // re-checked.
            if (plugin != null && plugin.isEnabled()) {
                this.hookedPlugin = plugin;
                this.available = true;
                logger.info("Hooked into zPermissions!");
            }
        } catch (Exception e) {
            available = false;
            logger.warning("Failed to hook zPermissions: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "zPermissions";
    }

    @Override
    public boolean isAvailable() {
        // Both conditions are needed because hookedPlugin stays null when the lookup found
        // nothing.
        return available && hookedPlugin != null;
    }

    @Override
    public String getPrefix(Player player) {
        try {
            Method method = hookedPlugin.getClass().getMethod("getUserPrefix", String.class);
            return (String) method.invoke(hookedPlugin, player.getName());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getPrimaryGroup(Player player) {
        try {
            Method method = hookedPlugin.getClass().getMethod("getUserPrimaryGroup", String.class);
            // The result is cast to String. A non-String return raises ClassCastException, which
            // is logged and reported as null.
            return (String) method.invoke(hookedPlugin, player.getName());
        } catch (Exception e) {
            logFailure("getPrimaryGroup", player.getName(), e);
            return null;
        }
    }

    @Override
    public boolean addGroup(Player player, String group) {
        try {
            Method method = hookedPlugin.getClass().getMethod(
                    "playerAddGroup", String.class, String.class);
            // The invoked method's return value is ignored; true only means no exception was
            // thrown.
            method.invoke(hookedPlugin, player.getName(), group);
            return true;
        } catch (Exception e) {
            logFailure("addGroup", player.getName(), e);
            return false;
        }
    }

    @Override
    public boolean addGroup(Player player, String group, int duration) {
        // Temporary groups are not handled here; the group is added permanently
        logger.warning("zPermissions does not support temporary groups via API, granting permanent");
        return addGroup(player, group);
    }

    @Override
    public boolean removeGroup(Player player, String group) {
        try {
            Method method = hookedPlugin.getClass().getMethod(
                    "playerRemoveGroup", String.class, String.class);
            method.invoke(hookedPlugin, player.getName(), group);
            return true;
        } catch (Exception e) {
            logFailure("removeGroup", player.getName(), e);
            return false;
        }
    }

    @Override
    public boolean hasGroup(Player player, String group) {
        try {
            Method method = hookedPlugin.getClass().getMethod(
                    "getPlayerGroups", String.class);
            @SuppressWarnings("unchecked")
            java.util.List<String> groups = (java.util.List<String>) method.invoke(
                    hookedPlugin, player.getName());
            if (groups == null) {
                return false;
            }

            // Matching ignores case, so "Admin" matches a stored "admin".
            return groups.stream().anyMatch(g -> g.equalsIgnoreCase(group));
        } catch (Exception e) {
            logFailure("hasGroup", player.getName(), e);
            return false;
        }
    }

    @Override
    public java.util.List<String> getGroups(Player player) {
        try {
            Method method = hookedPlugin.getClass().getMethod(
                    "getPlayerGroups", String.class);
            @SuppressWarnings("unchecked")
            java.util.List<String> groups = (java.util.List<String>) method.invoke(
                    hookedPlugin, player.getName());
            // Copied into a new ArrayList, so callers can change the result without touching the
            // list the plugin returned.
            return groups != null ? new java.util.ArrayList<>(groups) : new java.util.ArrayList<>();
        } catch (Exception e) {
            logFailure("getGroups", player.getName(), e);
            return new java.util.ArrayList<>();
        }
    }

    @Override
    public java.util.List<String> getAllGroups() {
        try {
            // The result may be a list or an array
            Method method = hookedPlugin.getClass().getMethod("getGroups");
            Object result = method.invoke(hookedPlugin);

            // Accepts either a list or a String array; any other result, including null, yields an
            // empty list.
            if (result instanceof java.util.List) {
                @SuppressWarnings("unchecked")
                java.util.List<String> groups = (java.util.List<String>) result;
                return new java.util.ArrayList<>(groups);
            } else if (result instanceof String[]) {
                java.util.List<String> groups = new java.util.ArrayList<>();
                for (String group : (String[]) result) {
                    groups.add(group);
                }
                return groups;
            } else {
                return new java.util.ArrayList<>();
            }
        } catch (Exception e) {
            logFailure("getAllGroups", "all groups", e);
            return new java.util.ArrayList<>();
        }
    }

    @Override
    public boolean setPrimaryGroup(Player player, String group) {
        try {
            Method method = hookedPlugin.getClass().getMethod(
                    "playerSetPrimaryGroup", String.class, String.class);
            // As in addGroup, true only means the invocation did not throw.
            method.invoke(hookedPlugin, player.getName(), group);
            return true;
        } catch (Exception e) {
            logFailure("setPrimaryGroup", player.getName(), e);
            return false;
        }
    }
}
