// Stand-in of the SkinsRestorer API for the stand-in server.
package net.skinsrestorer.api.storage;

import java.util.Optional;
import java.util.UUID;

import net.skinsrestorer.api.property.SkinProperty;

/** The skins set for players. */
public interface PlayerStorage {

    /** The skin set for the player; empty when none is set. */
    Optional<SkinProperty> getSkinOfPlayer(UUID uuid);
}
