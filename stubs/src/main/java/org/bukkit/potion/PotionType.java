// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.potion;

public enum PotionType {
    WATER,
    MUNDANE,
    THICK,
    AWKWARD,
    NIGHT_VISION,
    INVISIBILITY,
    LEAPING,
    FIRE_RESISTANCE,
    SWIFTNESS,
    SLOWNESS,
    WATER_BREATHING,
    HEALING,
    HARMING,
    POISON,
    REGENERATION,
    STRENGTH,
    WEAKNESS,
    LUCK,
    SLOW_FALLING
}
