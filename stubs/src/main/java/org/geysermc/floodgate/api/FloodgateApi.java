// Stand-in of the Floodgate API for the stand-in server: the API of the Floodgate stand-in
// (com.taltevex.stubs.StandInFloodgate).
package org.geysermc.floodgate.api;

import com.taltevex.stubs.StandInFloodgate;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public interface FloodgateApi {

    static FloodgateApi getInstance() {
        return ((StandInFloodgate) Bukkit.getPluginManager().getPlugin("floodgate")).api();
    }

    /** True while the player is connected from Bedrock. */
    boolean isFloodgatePlayer(UUID uuid);

    /** The connected Bedrock player; null for any other. */
    FloodgatePlayer getPlayer(UUID uuid);

    /** Shows the form to the connected Bedrock player; false for any other. */
    boolean sendForm(UUID uuid, Form form);
}
