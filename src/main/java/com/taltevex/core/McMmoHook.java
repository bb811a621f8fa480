/*
 * Reads skill levels from the mcMMO plugin through reflection on its ExperienceAPI class, so there
 * is no compile-time dependency. The constructor resolves two static methods once, and only when
 * the plugin is present and enabled. If that fails, isHooked stays false and the readers return 0
 * or an empty map.
 */
package com.taltevex.core;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class McMmoHook {

    private boolean mcmmoAvailable = false;
    private Method powerLevelMethod;
    private Method levelMethod;

    public McMmoHook() {
        Plugin mcMMO = Bukkit.getPluginManager().getPlugin("mcMMO");
        if (mcMMO != null && mcMMO.isEnabled()) {
            try {
                Class<?> experienceAPI = Class.forName("com.gmail.nossr50.api.ExperienceAPI");
                // The methods are looked up by their parameter types and later invoked with a null
                // receiver, as static methods.
                powerLevelMethod = experienceAPI.getMethod("getPowerLevel", Player.class);
                levelMethod = experienceAPI.getMethod("getLevel", Player.class, String.class);
                mcmmoAvailable = true;
                Bukkit.getLogger().info("[TalteVex] Hooked into mcMMO!");
            } catch (Exception e) {
                try {
                    Class<?> experienceAPI = Class.forName("com.gmail.nossr50.api.ExperienceAPI");
                    powerLevelMethod = experienceAPI.getMethod("getPowerLevel", Player.class);
                    levelMethod = experienceAPI.getMethod("getLevel", Player.class, String.class);
                    mcmmoAvailable = true;
                } catch (Exception ex) {
                    Bukkit.getLogger().warning("[TalteVex] Failed to hook into mcMMO: " + e.getMessage());
                }
            }
        }
    }

    public boolean isHooked() {
        return mcmmoAvailable;
    }

    public int getPowerLevel(Player player) {
        if (!mcmmoAvailable) return 0;
        try {
            // Unboxes the reflective result; any failure to invoke or cast gives 0.
            return (int) powerLevelMethod.invoke(null, player);
        } catch (Exception ignored) {
        }
        return 0;
    }

    public Map<String, Integer> getSkillLevels(Player player) {
        Map<String, Integer> skills = new HashMap<>();
        if (!mcmmoAvailable) return skills;

        // The skill names are passed to the API as plain strings.
        String[] skillNames = {"ACROBATICS", "ALCHEMY", "ARCHERY", "AXES", "EXCAVATION", "FISHING", "HERBALISM", "MINING", "REPAIR", "SALVAGE", "SMELTING", "SWORDS", "TAMING", "UNARMED", "WOODCUTTING"};

        for (String skillName : skillNames) {
            try {
                // A skill whose lookup throws is left out of the map instead of being recorded as
                // 0.
                int level = (int) levelMethod.invoke(null, player, skillName);
                skills.put(skillName, level);
            } catch (Exception ignored) {
            }
        }
        return skills;
    }
}
