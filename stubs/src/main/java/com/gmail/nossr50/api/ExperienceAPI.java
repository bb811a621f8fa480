// Stand-in of the mcMMO API for the stand-in server: the levels of the mcMMO stand-in
// (com.taltevex.stubs.StandInMcMmo).
package com.gmail.nossr50.api;

import com.taltevex.stubs.StandInMcMmo;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ExperienceAPI {

    private ExperienceAPI() {
    }

    private static Map<String, Integer> levels(Player player) {
        return ((StandInMcMmo) Bukkit.getPluginManager().getPlugin("mcMMO")).levels(player.getUniqueId());
    }

    /** The sum of the player's skill levels. */
    public static int getPowerLevel(Player player) {
        return levels(player).values().stream().mapToInt(Integer::intValue).sum();
    }

    /** The player's level in the skill (name in any case); 0 when never set. */
    public static int getLevel(Player player, String skillType) {
        return levels(player).getOrDefault(skillType.toUpperCase(Locale.ROOT), 0);
    }
}
