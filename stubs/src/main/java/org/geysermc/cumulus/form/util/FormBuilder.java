// Stand-in of the Geyser Cumulus API for the stand-in server.
package org.geysermc.cumulus.form.util;

import java.util.function.Consumer;

import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.response.FormResponse;

public interface FormBuilder<B extends FormBuilder<B, F, R>, F extends Form, R extends FormResponse> {

    B title(String title);

    /** Called with the player's answer when it is valid. */
    B validResultHandler(Consumer<R> handler);

    F build();
}
