// Stand-in of the SkinsRestorer API for the stand-in server: the API of the SkinsRestorer stand-in
// (com.taltevex.stubs.StandInSkinsRestorer).
package net.skinsrestorer.api;

import com.taltevex.stubs.StandInSkinsRestorer;

import org.bukkit.Bukkit;

public class SkinsRestorerProvider {

    public static SkinsRestorer get() {
        return ((StandInSkinsRestorer) Bukkit.getPluginManager().getPlugin("SkinsRestorer")).api();
    }
}
