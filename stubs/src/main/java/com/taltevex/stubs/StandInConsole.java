// Stand-in server part: the console as a command sender; an operator without grants of its own.
// Its messages are printed as plain lines.
package com.taltevex.stubs;

import java.util.Map;

import org.bukkit.command.ConsoleCommandSender;

public class StandInConsole implements ConsoleCommandSender {

    private final StandInServer server;

    public StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean isPermissionSet(String name) {
        return server.getPermissions().isPermissionSet(true, Map.of(), name);
    }

    @Override
    public boolean hasPermission(String name) {
        return server.getPermissions().hasPermission(true, Map.of(), name);
    }
}
