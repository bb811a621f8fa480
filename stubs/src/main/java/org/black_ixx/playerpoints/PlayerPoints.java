// Stand-in of the PlayerPoints API for the stand-in server.
package org.black_ixx.playerpoints;

import com.taltevex.stubs.StandInPlayer;
import org.bukkit.plugin.java.JavaPlugin;

/** The PlayerPoints plug-in; its points live in memory. */
public class PlayerPoints extends JavaPlugin {

    private static PlayerPoints instance;
    private final PlayerPointsAPI api;

    public PlayerPoints() {
        instance = this;
        api = new PlayerPointsAPI(this);
    }

    /** The console line `points <name> <amount>` sets a player's points. */
    @Override
    public void onEnable() {
        getCommand("points").setExecutor((sender, command, label, args) -> {
            if (args.length != 2) {
                return false;
            }
            int amount;
            try {
                amount = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                sender.sendMessage("Invalid amount '" + args[1] + "'");
                return true;
            }
            if (!api.set(StandInPlayer.offlineUuid(args[0]), amount)) {
                sender.sendMessage("Amount must be 0 or more");
                return true;
            }
            sender.sendMessage("Set the points of " + args[0] + " to " + amount);
            return true;
        });
    }

    public static PlayerPoints getInstance() {
        return instance;
    }

    public PlayerPointsAPI getAPI() {
        return api;
    }
}
