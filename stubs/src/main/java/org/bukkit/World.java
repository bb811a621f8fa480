// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit;

public interface World {

    String getName();
}
