// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {

    boolean isPermissionSet(String name);

    boolean hasPermission(String name);
}
