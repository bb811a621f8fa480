// Stand-in of the Geyser Cumulus API for the stand-in server.
package org.geysermc.cumulus.response;

public interface FormResponse {
}
