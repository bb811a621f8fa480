// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.permissions;

public interface ServerOperator {

    boolean isOp();
}
