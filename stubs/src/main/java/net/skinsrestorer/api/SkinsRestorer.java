// Stand-in of the SkinsRestorer API for the stand-in server.
package net.skinsrestorer.api;

import net.skinsrestorer.api.storage.PlayerStorage;

/** The API of the SkinsRestorer plug-in. */
public interface SkinsRestorer {

    PlayerStorage getPlayerStorage();
}
