// Stand-in server part: the plug-in "Essentials" (--standins=Essentials), with the members the
// plug-in's EssentialsPermissionProvider looks up by name on it: getUser(name), whose getGroup(),
// inGroup(group) and getGroups() answer from the groups in memory (StandInPermissionGroups), and
// the console commands that provider sends. Prefixes and the list of groups are read through
// EssentialsChat (StandInEssentialsChat). Console lines:
//   ess group <group> prefix <text>
//   manuadd <name> <group>     makes the group the player's primary one (made when missing)
//   manudel <name> <group>     takes the group from the player
package com.taltevex.stubs;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class StandInEssentials extends JavaPlugin {

    private final StandInPermissionGroups groups = new StandInPermissionGroups();

    @Override
    public void onEnable() {
        getCommand("ess").setExecutor((sender, command, label, args) ->
                args.length > 0 && args[0].equalsIgnoreCase("group") && groups.command(sender, args));
        getCommand("manuadd").setExecutor((sender, command, label, args) -> {
            if (args.length != 2) {
                return false;
            }
            groups.setPrimary(args[0], args[1]);
            sender.sendMessage(args[0] + "'s groups: " + String.join(", ", groups.groupsOf(args[0])));
            return true;
        });
        getCommand("manudel").setExecutor((sender, command, label, args) -> {
            if (args.length != 2) {
                return false;
            }
            groups.remove(args[0], args[1]);
            sender.sendMessage(args[0] + "'s groups: " + String.join(", ", groups.groupsOf(args[0])));
            return true;
        });
    }

    public User getUser(String name) {
        return new User(name);
    }

    /** The groups EssentialsChat reads. */
    StandInPermissionGroups groups() {
        return groups;
    }

    public class User {

        private final String name;

        User(String name) {
            this.name = name;
        }

        /** The primary group, or null. */
        public String getGroup() {
            return groups.primaryGroup(name);
        }

        public boolean inGroup(String group) {
            return groups.inGroup(name, group);
        }

        public List<String> getGroups() {
            return groups.groupsOf(name);
        }
    }
}
