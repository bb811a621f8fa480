// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {

    URL getSkin();
}
