// Stand-in of the Floodgate API for the stand-in server.
package org.geysermc.floodgate.api.player;

/** A player connected from Bedrock. */
public interface FloodgatePlayer {

    /** The Xbox user id, a number. */
    String getXuid();
}
