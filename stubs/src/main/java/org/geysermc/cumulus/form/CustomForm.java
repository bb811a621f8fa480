// Stand-in of the Geyser Cumulus API for the stand-in server.
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.form.impl.CustomFormImpl;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.CustomFormResponse;

/** A list of input components (toggles, text inputs), answered in order. */
public interface CustomForm extends Form {

    static Builder builder() {
        return new CustomFormImpl.Builder();
    }

    interface Builder extends FormBuilder<Builder, CustomForm, CustomFormResponse> {

        Builder toggle(String text, boolean defaultValue);

        Builder input(String text, String placeholder);
    }
}
