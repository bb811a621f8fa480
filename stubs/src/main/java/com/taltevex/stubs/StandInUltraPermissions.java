// Stand-in server part: the plug-in "UltraPermissions" (--standins=UltraPermissions), with the
// members the plug-in's UltraPermissionsHook looks up by name: getAPI(), its getUser(name) and
// getGroups(), the user's getPrefix(), getActiveGroups(), giveGroup, removeGroup and hasGroup, and
// each group's getName(); over the groups in memory (StandInPermissionGroups). Console lines
// (command upc):
//   upc group <group> prefix <text>
//   upc user <name> group add|remove|set <group>
package com.taltevex.stubs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class StandInUltraPermissions extends JavaPlugin {

    private final StandInPermissionGroups groups = new StandInPermissionGroups();
    private final Api api = new Api();

    @Override
    public void onEnable() {
        getCommand("upc").setExecutor((sender, command, label, args) -> groups.command(sender, args));
    }

    public Api getAPI() {
        return api;
    }

    private static List<Group> named(List<String> names) {
        List<Group> list = new ArrayList<>();
        for (String name : names) {
            list.add(new Group(name));
        }
        return list;
    }

    public class Api {

        public User getUser(String name) {
            return new User(name);
        }

        /** Every group. */
        public List<Group> getGroups() {
            return named(groups.groups());
        }
    }

    public class User {

        private final String name;

        User(String name) {
            this.name = name;
        }

        /** The prefix, or null. */
        public String getPrefix() {
            return groups.prefix(name);
        }

        /** The groups that have not expired, primary first. */
        public List<Group> getActiveGroups() {
            return named(groups.groupsOf(name));
        }

        public void giveGroup(String group) {
            groups.add(name, group, 0);
        }

        /** The group for that many days. */
        public void giveGroup(String group, long days) {
            groups.add(name, group, System.currentTimeMillis() + Duration.ofDays(days).toMillis());
        }

        public void removeGroup(String group) {
            groups.remove(name, group);
        }

        public boolean hasGroup(String group) {
            return groups.inGroup(name, group);
        }
    }

    public static class Group {

        private final String name;

        Group(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
