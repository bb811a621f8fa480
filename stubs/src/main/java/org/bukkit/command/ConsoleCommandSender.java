// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
