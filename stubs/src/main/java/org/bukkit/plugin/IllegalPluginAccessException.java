// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.plugin;

/** Thrown when a disabled plug-in tries to use the server (schedule a task, register a listener). */
public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String msg) {
        super(msg);
    }
}
