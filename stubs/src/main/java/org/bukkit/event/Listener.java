// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.event;

public interface Listener {
}
