// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.scheduler;

public interface BukkitTask {

    int getTaskId();

    void cancel();
}
