// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.advancement;

import org.bukkit.Keyed;

public interface Advancement extends Keyed {
}
