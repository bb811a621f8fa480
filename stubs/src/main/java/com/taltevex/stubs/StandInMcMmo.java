// Stand-in server part: the plug-in "mcMMO" (--standins=mcMMO). Players' skill levels live in
// memory and are read through com.gmail.nossr50.api.ExperienceAPI. Console line (command mmoedit):
//   mmoedit <name> <skill> <level>   sets the player's level in that skill
package com.taltevex.stubs;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class StandInMcMmo extends JavaPlugin {

    private final Map<UUID, Map<String, Integer>> levels = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getCommand("mmoedit").setExecutor((sender, command, label, args) -> {
            if (args.length != 3) {
                return false;
            }
            int level;
            try {
                level = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                sender.sendMessage("Invalid level '" + args[2] + "'");
                return true;
            }
            if (level < 0) {
                sender.sendMessage("The level must be 0 or more");
                return true;
            }
            String skill = args[1].toUpperCase(Locale.ROOT);
            levels.computeIfAbsent(StandInPlayer.offlineUuid(args[0]), id -> new ConcurrentHashMap<>()).put(skill, level);
            sender.sendMessage("The " + skill + " level of " + args[0] + " is now " + level);
            return true;
        });
    }

    /** The player's levels by upper-case skill name (skills never set are not in it). */
    public Map<String, Integer> levels(UUID player) {
        return levels.getOrDefault(player, Map.of());
    }
}
