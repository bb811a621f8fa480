/*
 * Permission hook over EssentialsX, found by plugin name when the object is built. Player lookups
 * reflectively call getUser with the player's name and then getGroup, inGroup or getGroups on the
 * returned user. Group changes run as console commands, and prefixes and the full group list come
 * from the EssentialsChat plugin by reflection. Each failure is logged through logFailure and
 * turned into null, false or an empty list. If the hook failed, calls on the missing essentials
 * object throw inside the try blocks and take the same path.
 */
package com.taltevex.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * PermissionProvider implementation for EssentialsX.
 */
public class EssentialsPermissionProvider extends AbstractPermissionHook {

    /**
     * Reflective method names shared by the user lookups and the group-list lookup.
     */
    private static final String GET_USER_METHOD = "getUser";
    private static final String GET_GROUPS_METHOD = "getGroups";

    private Object essentials;
    /**
     * EssentialsChat plugin, found on the first getPrefix call and then reused.
     */
    private Object essentialsChat;
    private boolean hooked;

    public EssentialsPermissionProvider(Logger logger) {
        super(logger);
        hookEssentials();
    }

    private void hookEssentials() {
        try {
            // Looked up by the exact name "Essentials"; if it is missing or disabled, hooked stays
            // false and no warning is logged.
            Plugin essentialsPlugin = Bukkit.getPluginManager().getPlugin("Essentials");
            if (essentialsPlugin != null && essentialsPlugin.isEnabled()) {
                this.essentials = essentialsPlugin;
                this.hooked = true;
                logger.info("Hooked into EssentialsX!");
            }
        } catch (Exception e) {
            this.hooked = false;
            logger.warning("Failed to hook EssentialsX: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "EssentialsX";
    }

    @Override
    public boolean isAvailable() {
        return hooked && essentials != null;
    }

    @Override
    public String getPrefix(Player player) {
        try {
            // Stays null while EssentialsChat is absent, so each getPrefix call looks it up again.
            if (essentialsChat == null) {
                Plugin essentialsChatPlugin = Bukkit.getPluginManager().getPlugin("EssentialsChat");
                if (essentialsChatPlugin != null) {
                    essentialsChat = essentialsChatPlugin;
                }
            }
            if (essentialsChat == null) return null;

            // getPrefix(String) is looked up on the plugin's runtime class on every call; a
            // missing method or a non-String result ends in the catch and gives null.
            return (String) essentialsChat.getClass()
                .getMethod("getPrefix", String.class)
                .invoke(essentialsChat, player.getName());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getPrimaryGroup(Player player) {
        try {
            // Users are looked up by player name, not UUID.
            Object user = essentials.getClass()
                .getMethod(GET_USER_METHOD, String.class)
                .invoke(essentials, player.getName());
            // A null user makes the next call throw; that is logged and gives null.
            return (String) user.getClass().getMethod("getGroup").invoke(user);
        } catch (Exception e) {
            logFailure("getPrimaryGroup", player.getName(), e);
            return null;
        }
    }

    @Override
    public boolean addGroup(Player player, String group) {
        // Dispatches "manuadd <player> <group>" from the console; the result is whatever
        // Bukkit.dispatchCommand returns, not a confirmed group change.
        return runConsoleCommand("manuadd " + player.getName() + " " + group);
    }

    @Override
    public boolean addGroup(Player player, String group, int days) {
        // The day count is ignored, so the group is added with no expiry.
        logger.warning("EssentialsX does not support temporary groups, granting permanent");
        return addGroup(player, group);
    }

    @Override
    public boolean removeGroup(Player player, String group) {
        // Dispatches "manudel <player> <group>" from the console.
        return runConsoleCommand("manudel " + player.getName() + " " + group);
    }

    @Override
    public boolean hasGroup(Player player, String group) {
        try {
            Object user = essentials.getClass()
                .getMethod(GET_USER_METHOD, String.class)
                .invoke(essentials, player.getName());
            // A null result fails when unboxed; that is caught and reported as false.
            return (Boolean) user.getClass()
                .getMethod("inGroup", String.class)
                .invoke(user, group);
        } catch (Exception e) {
            logFailure("hasGroup", player.getName(), e);
            return false;
        }
    }

    @Override
    public List<String> getGroups(Player player) {
        try {
            Object user = essentials.getClass()
                .getMethod(GET_USER_METHOD, String.class)
                .invoke(essentials, player.getName());
            Object groups = user.getClass().getMethod(GET_GROUPS_METHOD).invoke(user);

            // An array is wrapped as a fixed-size list view, and a List result is returned as the
            // same object; any other type gives an empty list.
            if (groups instanceof String[]) {
                return Arrays.asList((String[]) groups);
            }
            if (groups instanceof List) {
                @SuppressWarnings("unchecked")
                List<String> groupList = (List<String>) groups;
                return groupList;
            }
            return new ArrayList<>();
        } catch (Exception e) {
            logFailure("getGroups", player.getName(), e);
            return new ArrayList<>();
        }
    }

    @Override
    public List<String> getAllGroups() {
        // "manglist" is only the label used in failure logs; no command is run.
        return fetchGroupList("manglist");
    }

    @Override
    public boolean setPrimaryGroup(Player player, String group) {
        // Dispatches the same "manuadd" command as addGroup.
        return runConsoleCommand("manuadd " + player.getName() + " " + group);
    }

    private boolean runConsoleCommand(String command) {
        try {
            return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } catch (Exception e) {
            logFailure("executeCommand", command, e);
            return false;
        }
    }

    private List<String> fetchGroupList(String context) {
        List<String> groups = new ArrayList<>();
        try {
            Plugin essentialsChatPlugin = Bukkit.getPluginManager().getPlugin("EssentialsChat");
            if (essentialsChatPlugin == null) return groups;

            // Calls getGroups on the EssentialsChat plugin object itself; any other result type
            // falls through to the empty list.
            Object result = essentialsChatPlugin.getClass().getMethod(GET_GROUPS_METHOD).invoke(essentialsChatPlugin);
            if (result instanceof String[]) {
                return Arrays.asList((String[]) result);
            }
            if (result instanceof List) {
                @SuppressWarnings("unchecked")
                List<String> groupList = (List<String>) result;
                return groupList;
            }
        } catch (Exception e) {
            logFailure("executeCommandList", context, e);
        }
        return groups;
    }
}
