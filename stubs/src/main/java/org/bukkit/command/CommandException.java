// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.command;

public class CommandException extends RuntimeException {

    public CommandException(String msg) {
        super(msg);
    }

    public CommandException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
