// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public interface ItemMeta extends Cloneable {

    boolean hasDisplayName();

    String getDisplayName();

    boolean hasLore();

    List<String> getLore();

    boolean hasCustomModelData();

    int getCustomModelData();

    boolean hasEnchants();

    Map<Enchantment, Integer> getEnchants();

    /** True when the meta changed. */
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    ItemMeta clone();
}
