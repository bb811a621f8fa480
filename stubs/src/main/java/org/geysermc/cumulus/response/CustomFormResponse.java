// Stand-in of the Geyser Cumulus API for the stand-in server.
package org.geysermc.cumulus.response;

public interface CustomFormResponse extends FormResponse {

    boolean asToggle(int index);

    String asInput(int index);
}
