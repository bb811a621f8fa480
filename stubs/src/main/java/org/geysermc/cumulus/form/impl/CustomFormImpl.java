// Stand-in of the Geyser Cumulus API for the stand-in server.
package org.geysermc.cumulus.form.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.response.CustomFormResponse;

public final class CustomFormImpl implements CustomForm {

    private final String title;
    private final List<String> content;
    private final Consumer<CustomFormResponse> validHandler;

    private CustomFormImpl(String title, List<String> content, Consumer<CustomFormResponse> validHandler) {
        this.title = title;
        this.content = List.copyOf(content);
        this.validHandler = validHandler;
    }

    public String title() {
        return title;
    }

    /** The components in order: "toggle:<text>:<on|off>" (its default) or "input:<text>". */
    public List<String> content() {
        return content;
    }

    /** Hands a valid answer to the handler given to the builder. */
    public void handleValidResponse(CustomFormResponse response) {
        if (validHandler != null) {
            validHandler.accept(response);
        }
    }

    public static final class Builder implements CustomForm.Builder {

        private String title = "";
        private final List<String> content = new ArrayList<>();
        private Consumer<CustomFormResponse> validHandler;

        @Override
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        @Override
        public Builder toggle(String text, boolean defaultValue) {
            content.add("toggle:" + text + (defaultValue ? ":on" : ":off"));
            return this;
        }

        @Override
        public Builder input(String text, String placeholder) {
            // The placeholder is dropped and only the text is kept, while Cumulus keeps the
            // placeholder on the input component.
            content.add("input:" + text);
            return this;
        }

        @Override
        public Builder validResultHandler(Consumer<CustomFormResponse> handler) {
            this.validHandler = handler;
            return this;
        }

        @Override
        public CustomForm build() {
            return new CustomFormImpl(title, content, validHandler);
        }
    }
}
