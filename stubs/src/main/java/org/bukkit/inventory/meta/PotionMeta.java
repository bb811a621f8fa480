// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.inventory.meta;

import org.bukkit.Color;
import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {

    PotionType getBasePotionType();

    boolean hasColor();

    Color getColor();
}
