// Stand-in server part: the plug-in "SkinsRestorer" (--standins=SkinsRestorer). The skins set for
// players live in memory, as the "textures" property value a skin has (Base64 of
// {"textures":{"SKIN":{"url":...}}}), and are reached through net.skinsrestorer.api. Console line
// (command skin):
//   skin <name> <skin texture url>   sets the player's skin
package com.taltevex.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.skinsrestorer.api.SkinsRestorer;
import net.skinsrestorer.api.property.SkinProperty;
import net.skinsrestorer.api.storage.PlayerStorage;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInSkinsRestorer extends JavaPlugin {

    private final Api api = new Api();

    @Override
    public void onEnable() {
        getCommand("skin").setExecutor((sender, command, label, args) -> {
            if (args.length != 2) {
                return false;
            }
            String textures = "{\"textures\":{\"SKIN\":{\"url\":\"" + args[1] + "\"}}}";
            api.skins.put(StandInPlayer.offlineUuid(args[0]),
                    new SkinProperty(Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8))));
            sender.sendMessage("Set the skin of " + args[0] + " to " + args[1]);
            return true;
        });
    }

    public SkinsRestorer api() {
        return api;
    }

    /** The API and its player storage. */
    public static final class Api implements SkinsRestorer, PlayerStorage {

        private final Map<UUID, SkinProperty> skins = new ConcurrentHashMap<>();

        @Override
        public PlayerStorage getPlayerStorage() {
            return this;
        }

        @Override
        public Optional<SkinProperty> getSkinOfPlayer(UUID uuid) {
            return Optional.ofNullable(skins.get(uuid));
        }
    }
}
