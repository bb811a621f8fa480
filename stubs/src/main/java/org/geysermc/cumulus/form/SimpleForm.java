// Stand-in of the Geyser Cumulus API for the stand-in server.
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.form.impl.SimpleFormImpl;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.SimpleFormResponse;

/** A text with a list of buttons. */
public interface SimpleForm extends Form {

    static Builder builder() {
        return new SimpleFormImpl.Builder();
    }

    interface Builder extends FormBuilder<Builder, SimpleForm, SimpleFormResponse> {

        Builder content(String content);

        Builder button(String text);
    }
}
