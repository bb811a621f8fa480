// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.advancement;

public interface AdvancementProgress {

    boolean isDone();
}
