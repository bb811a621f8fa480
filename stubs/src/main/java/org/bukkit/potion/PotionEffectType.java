// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.potion;

import org.bukkit.Keyed;

/**
 * The kind of a potion effect, known by its key.
 */
public abstract class PotionEffectType implements Keyed {
}
