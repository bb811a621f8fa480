// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes and compares item metas; served by the running server. */
public interface ItemFactory {

    /** A new empty meta for the material; null for air. */
    ItemMeta getItemMeta(Material material);

    boolean isApplicable(ItemMeta meta, Material material) throws IllegalArgumentException;

    /** Equal metas; null counts as an empty meta. */
    boolean equals(ItemMeta meta1, ItemMeta meta2) throws IllegalArgumentException;

    /** The meta itself when it fits the material, else a meta of the material's kind with its common values. */
    ItemMeta asMetaFor(ItemMeta meta, Material material) throws IllegalArgumentException;
}
