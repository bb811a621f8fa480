// Stand-in server part: the plug-in "PermissionsEx" (--standins=PermissionsEx), with the members
// the plug-in's PermissionsExHook looks up by name on it: getPermissionManager(), whose
// getUser(name) gives getPrefix() and getGroups(), and getGroupNames(). Groups
// and players' groups in memory (StandInPermissionGroups). Console lines (command pex):
//   pex group <group> prefix <text>
//   pex user <name> group add|remove|set <group>
package com.taltevex.stubs;

import org.bukkit.plugin.java.JavaPlugin;

public class StandInPermissionsEx extends JavaPlugin {

    private final StandInPermissionGroups groups = new StandInPermissionGroups();
    private final PermissionManager manager = new PermissionManager();

    @Override
    public void onEnable() {
        getCommand("pex").setExecutor((sender, command, label, args) -> groups.command(sender, args));
    }

    public PermissionManager getPermissionManager() {
        return manager;
    }

    public class PermissionManager {

        public PermissionUser getUser(String name) {
            return new PermissionUser(name);
        }

        public String[] getGroupNames() {
            return groups.groups().toArray(new String[0]);
        }
    }

    public class PermissionUser {

        private final String name;

        PermissionUser(String name) {
            this.name = name;
        }

        /** The player's prefix, or null. */
        public String getPrefix() {
            return groups.prefix(name);
        }

        /** The player's groups, primary first. */
        public String[] getGroups() {
            return groups.groupsOf(name).toArray(new String[0]);
        }
    }
}
