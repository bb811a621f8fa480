// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
