// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {

    public InvalidPluginException(String message) {
        super(message);
    }

    public InvalidPluginException(Throwable cause) {
        super(cause);
    }
}
