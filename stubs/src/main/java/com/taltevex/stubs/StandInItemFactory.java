// Stand-in of the server's item factory for the stand-in server: skull meta for player heads,
// potion meta for potions, the plain meta for every other item, none for air.
package com.taltevex.stubs;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemFactory implements ItemFactory {

    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        return switch (material) {
            case AIR -> null;
            case PLAYER_HEAD -> new StandInSkullMeta();
            case POTION, SPLASH_POTION, LINGERING_POTION -> new StandInPotionMeta();
            default -> new StandInItemMeta();
        };
    }

    /** The plain meta fits every item; a special meta only its own kind. */
    @Override
    public boolean isApplicable(ItemMeta meta, Material material) {
        if (meta == null) {
            return false;
        }
        ItemMeta fresh = getItemMeta(material);
        return fresh != null && (meta.getClass() == StandInItemMeta.class || fresh.getClass() == meta.getClass());
    }

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        if (meta1 == meta2) {
            return true;
        }
        if (meta1 == null) {
            return ((StandInItemMeta) meta2).isEmpty();
        }
        if (meta2 == null) {
            return ((StandInItemMeta) meta1).isEmpty();
        }
        return meta1.equals(meta2);
    }

    @Override
    public ItemMeta asMetaFor(ItemMeta meta, Material material) {
        if (meta == null) {
            throw new IllegalArgumentException("Meta cannot be null");
        }
        ItemMeta fresh = getItemMeta(material);
        if (fresh != null && fresh.getClass() == meta.getClass()) {
            return meta;
        }
        if (fresh != null) {
            ((StandInItemMeta) meta).copyCommonTo((StandInItemMeta) fresh);
        }
        return fresh;
    }
}
