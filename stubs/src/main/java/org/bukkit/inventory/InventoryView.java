// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open inventory window of a player. */
public interface InventoryView {

    HumanEntity getPlayer();
}
