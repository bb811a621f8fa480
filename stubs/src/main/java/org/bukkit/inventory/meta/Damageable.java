// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {

    int getDamage();
}
