// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.profile;

public interface PlayerProfile {

    PlayerTextures getTextures();
}
