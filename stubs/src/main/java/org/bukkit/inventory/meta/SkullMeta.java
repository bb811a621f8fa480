// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {

    boolean hasOwner();

    OfflinePlayer getOwningPlayer();
}
