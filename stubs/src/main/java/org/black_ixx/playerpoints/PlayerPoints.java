// Stand-in of the PlayerPoints API for the stand-in server.
package org.black_ixx.playerpoints;

import org.bukkit.plugin.java.JavaPlugin;

/** The PlayerPoints plug-in; its points live in memory. */
public class PlayerPoints extends JavaPlugin {

    private static PlayerPoints instance;
    private final PlayerPointsAPI api;

    public PlayerPoints() {
        instance = this;
        api = new PlayerPointsAPI(this);
    }

    public static PlayerPoints getInstance() {
        return instance;
    }

    public PlayerPointsAPI getAPI() {
        return api;
    }
}
