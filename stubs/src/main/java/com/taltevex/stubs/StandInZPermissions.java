// Stand-in server part: the plug-in "zPermissions" (--standins=zPermissions), with the members the
// plug-in's ZPermissionsHook looks up by name on it, by player name, over the groups in memory
// (StandInPermissionGroups). Console lines (command zperm):
//   zperm group <group> prefix <text>
//   zperm user <name> group add|remove|set <group>
package com.taltevex.stubs;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class StandInZPermissions extends JavaPlugin {

    private final StandInPermissionGroups groups = new StandInPermissionGroups();

    @Override
    public void onEnable() {
        getCommand("zperm").setExecutor((sender, command, label, args) -> groups.command(sender, args));
    }

    /** The player's prefix, or null. */
    public String getUserPrefix(String name) {
        return groups.prefix(name);
    }

    /** The player's primary group, or null. */
    public String getUserPrimaryGroup(String name) {
        return groups.primaryGroup(name);
    }

    public List<String> getPlayerGroups(String name) {
        return groups.groupsOf(name);
    }

    /** Every group. */
    public List<String> getGroups() {
        return groups.groups();
    }

    public void playerAddGroup(String name, String group) {
        groups.add(name, group, 0);
    }

    public void playerRemoveGroup(String name, String group) {
        groups.remove(name, group);
    }

    public void playerSetPrimaryGroup(String name, String group) {
        groups.setPrimary(name, group);
    }
}
