// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.event;

/** Call order of handlers: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
