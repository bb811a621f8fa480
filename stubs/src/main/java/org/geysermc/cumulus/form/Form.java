// Stand-in of the Geyser Cumulus API for the stand-in server.
package org.geysermc.cumulus.form;

/** A form shown to a Bedrock player. */
public interface Form {
}
