// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public abstract class ServerEvent extends Event {
}
