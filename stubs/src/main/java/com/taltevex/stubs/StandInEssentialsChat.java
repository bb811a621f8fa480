// Stand-in server part: the plug-in "EssentialsChat" (--standins=Essentials,EssentialsChat), with
// the members the plug-in's EssentialsPermissionProvider looks up by name on it: getPrefix(name)
// and getGroups(), read from the groups of the Essentials stand-in (StandInEssentials).
package com.taltevex.stubs;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class StandInEssentialsChat extends JavaPlugin {

    /** The player's prefix, or null (also without Essentials). */
    public String getPrefix(String name) {
        StandInPermissionGroups groups = groups();
        return groups == null ? null : groups.prefix(name);
    }

    /** Every group. */
    public List<String> getGroups() {
        StandInPermissionGroups groups = groups();
        return groups == null ? new ArrayList<>() : groups.groups();
    }

    private StandInPermissionGroups groups() {
        return getServer().getPluginManager().getPlugin("Essentials") instanceof StandInEssentials essentials
                ? essentials.groups() : null;
    }
}
