/*
 * Drives the UltraPermissions plugin entirely through reflection on its plugin object. Each call
 * resolves the API with getAPI, then the user by player name with getUser, then invokes a method
 * by name; nothing is cached, so every call repeats these lookups. The hook counts as available
 * only if the plugin was enabled at construction. The methods do not check availability
 * themselves: a null plugin object makes getClass throw, and the catch returns null, false or an
 * empty list. Most failures are logged through logFailure.
 */
package com.taltevex.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class UltraPermissionsHook extends AbstractPermissionHook {

    private static final String GET_API_METHOD = "getAPI";
    private static final String GET_USER_METHOD = "getUser";
    private static final String GET_NAME_METHOD = "getName";

    /**
     * Typed as Object so that this class needs none of the plugin's types; every call on it goes
     * through reflection.
     */
    private Object ultraPermissions;
    private boolean available;

    public UltraPermissionsHook(Logger logger) {
        super(logger);
        hookUltraPermissions();
    }

    private void hookUltraPermissions() {
        try {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("UltraPermissions");
            if (plugin != null && plugin.isEnabled()) {
                // The plugin instance itself is the object getAPI is called on.
                ultraPermissions = plugin;
                available = true;
                logger.info("Hooked into UltraPermissions!");
            }
        } catch (Exception e) {
            available = false;
            logger.warning("Failed to hook UltraPermissions: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "UltraPermissions";
    }

    @Override
    public boolean isAvailable() {
        return available && ultraPermissions != null;
    }

    @Override
    public String getPrefix(Player player) {
        // Unlike the other reflective calls, a failure here is swallowed without logging.
        try {
            Method getAPIMethod = ultraPermissions.getClass().getMethod(GET_API_METHOD);
            Object ultraAPI = getAPIMethod.invoke(ultraPermissions);
            Method getUserMethod = ultraAPI.getClass().getMethod(GET_USER_METHOD, String.class);
            Object user = getUserMethod.invoke(ultraAPI, player.getName());
            Method getPrefixMethod = user.getClass().getMethod("getPrefix");
            return (String) getPrefixMethod.invoke(user);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public String getPrimaryGroup(Player player) {
        try {
            Method getAPIMethod = ultraPermissions.getClass().getMethod(GET_API_METHOD);
            Object ultraAPI = getAPIMethod.invoke(ultraPermissions);
            Method getUserMethod = ultraAPI.getClass().getMethod(GET_USER_METHOD, String.class);
            Object user = getUserMethod.invoke(ultraAPI, player.getName());

            // The primary group is taken to be the first active group, so the answer depends on
            // the order the plugin returns.
            Method getGroupsMethod = user.getClass().getMethod("getActiveGroups");
            @SuppressWarnings("unchecked")
            List<Object> groups = (List<Object>) getGroupsMethod.invoke(user);

            if (groups == null || groups.isEmpty()) return null;

            Object primaryGroup = groups.get(0);
            Method getNameMethod = primaryGroup.getClass().getMethod(GET_NAME_METHOD);
            return (String) getNameMethod.invoke(primaryGroup);
        } catch (Exception e) {
            logFailure("getPrimaryGroup", player.getName(), e);
            return null;
        }
    }

    @Override
    public boolean addGroup(Player player, String groupName) {
        try {
            Method getAPIMethod = ultraPermissions.getClass().getMethod(GET_API_METHOD);
            Object ultraAPI = getAPIMethod.invoke(ultraPermissions);
            Method getUserMethod = ultraAPI.getClass().getMethod(GET_USER_METHOD, String.class);
            Object user = getUserMethod.invoke(ultraAPI, player.getName());

            Method giveGroupMethod = user.getClass().getMethod("giveGroup", String.class);
            giveGroupMethod.invoke(user, groupName);
            return true;
        } catch (Exception e) {
            logFailure("addGroup", player.getName(), e);
            return false;
        }
    }

    @Override
    public boolean addGroup(Player player, String groupName, int days) {
        try {
            Method getAPIMethod = ultraPermissions.getClass().getMethod(GET_API_METHOD);
            Object ultraAPI = getAPIMethod.invoke(ultraPermissions);
            Method getUserMethod = ultraAPI.getClass().getMethod(GET_USER_METHOD, String.class);
            Object user = getUserMethod.invoke(ultraAPI, player.getName());


            // The two-argument giveGroup takes a long, so days is widened, for example 30 becomes
            // 30L; the unit is up to the plugin.
            Method giveGroupMethod = user.getClass().getMethod("giveGroup", String.class, long.class);
            giveGroupMethod.invoke(user, groupName, (long) days);
            return true;
        } catch (Exception e) {
            // A failed timed grant grants nothing, so a temporary rank is never made permanent.
            logFailure("addGroup", player.getName(), e);
            return false;
        }
    }

    @Override
    public boolean removeGroup(Player player, String groupName) {
        try {
            Method getAPIMethod = ultraPermissions.getClass().getMethod(GET_API_METHOD);
            Object ultraAPI = getAPIMethod.invoke(ultraPermissions);
            Method getUserMethod = ultraAPI.getClass().getMethod(GET_USER_METHOD, String.class);
            Object user = getUserMethod.invoke(ultraAPI, player.getName());

            Method removeGroupMethod = user.getClass().getMethod("removeGroup", String.class);
            removeGroupMethod.invoke(user, groupName);
            return true;
        } catch (Exception e) {
            logFailure("removeGroup", player.getName(), e);
            return false;
        }
    }

    @Override
    public boolean hasGroup(Player player, String groupName) {
        try {
            Method getAPIMethod = ultraPermissions.getClass().getMethod(GET_API_METHOD);
            Object ultraAPI = getAPIMethod.invoke(ultraPermissions);
            Method getUserMethod = ultraAPI.getClass().getMethod(GET_USER_METHOD, String.class);
            Object user = getUserMethod.invoke(ultraAPI, player.getName());

            Method hasGroupMethod = user.getClass().getMethod("hasGroup", String.class);
            // A null result fails to unbox and throws, and the catch turns that into false.
            return (boolean) hasGroupMethod.invoke(user, groupName);
        } catch (Exception e) {
            logFailure("hasGroup", player.getName(), e);
            return false;
        }
    }

    @Override
    public List<String> getGroups(Player player) {
        try {
            Method getAPIMethod = ultraPermissions.getClass().getMethod(GET_API_METHOD);
            Object ultraAPI = getAPIMethod.invoke(ultraPermissions);
            Method getUserMethod = ultraAPI.getClass().getMethod(GET_USER_METHOD, String.class);
            Object user = getUserMethod.invoke(ultraAPI, player.getName());

            Method getActiveGroupsMethod = user.getClass().getMethod("getActiveGroups");
            @SuppressWarnings("unchecked")
            List<Object> userGroups = (List<Object>) getActiveGroupsMethod.invoke(user);

            // A group whose name lookup throws is skipped with a warning, and the other names are
            // still returned.
            List<String> result = new ArrayList<>();
            if (userGroups != null) {
                for (Object group : userGroups) {
                    try {
                        Method getNameMethod = group.getClass().getMethod(GET_NAME_METHOD);
                        String groupName = (String) getNameMethod.invoke(group);
                        if (groupName != null) {
                            result.add(groupName);
                        }
                    } catch (Exception e) {
                        logger.warning("Failed to get group name: " + e.getMessage());
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logFailure("getGroups", player.getName(), e);
            return new ArrayList<>();
        }
    }

    @Override
    public List<String> getAllGroups() {
        try {
            Method getAPIMethod = ultraPermissions.getClass().getMethod(GET_API_METHOD);
            Object ultraAPI = getAPIMethod.invoke(ultraPermissions);
            // Lists every group known to the API, not the groups of one user.
            Method getGroupsMethod = ultraAPI.getClass().getMethod("getGroups");

            @SuppressWarnings("unchecked")
            List<Object> groups = (List<Object>) getGroupsMethod.invoke(ultraAPI);

            List<String> result = new ArrayList<>();
            if (groups != null) {
                for (Object group : groups) {
                    try {
                        Method getNameMethod = group.getClass().getMethod(GET_NAME_METHOD);
                        String groupName = (String) getNameMethod.invoke(group);
                        if (groupName != null) {
                            result.add(groupName);
                        }
                    } catch (Exception e) {
                        logger.warning("Failed to get group name: " + e.getMessage());
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logFailure("getAllGroups", "all groups", e);
            return new ArrayList<>();
        }
    }

    @Override
    public boolean setPrimaryGroup(Player player, String groupName) {

        // Logs on each call and delegates to the permanent addGroup, so the group is added rather
        // than made primary.
        logger.warning("UltraPermissions does not have a direct setPrimaryGroup method, using giveGroup");
        return addGroup(player, groupName);
    }

}
