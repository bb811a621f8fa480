// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.enchantments;

import org.bukkit.Keyed;

/**
 * An enchantment, looked up by key through {@link org.bukkit.Registry#ENCHANTMENT}.
 */
public abstract class Enchantment implements Keyed {

    public abstract int getMaxLevel();

    public abstract int getStartLevel();
}
