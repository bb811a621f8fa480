// Stand-in of the Geyser Cumulus API for the stand-in server.
package org.geysermc.cumulus.form.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.response.SimpleFormResponse;

public final class SimpleFormImpl implements SimpleForm {

    private final String title;
    private final String content;
    private final List<String> buttons;
    private final Consumer<SimpleFormResponse> validHandler;

    private SimpleFormImpl(String title, String content, List<String> buttons, Consumer<SimpleFormResponse> validHandler) {
        this.title = title;
        this.content = content;
        this.buttons = List.copyOf(buttons);
        this.validHandler = validHandler;
    }

    public String title() {
        return title;
    }

    public String content() {
        return content;
    }

    /**
     * Button texts come back as plain strings in this stub, unlike Cumulus, which gives button
     * components.
     */
    public List<String> buttons() {
        return buttons;
    }

    /** Hands a valid answer to the handler given to the builder. */
    public void handleValidResponse(SimpleFormResponse response) {
        if (validHandler != null) {
            validHandler.accept(response);
        }
    }

    public static final class Builder implements SimpleForm.Builder {

        private String title = "";
        private String content = "";
        private final List<String> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> validHandler;

        @Override
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        @Override
        public Builder content(String content) {
            this.content = content;
            return this;
        }

        @Override
        public Builder button(String text) {
            buttons.add(text);
            return this;
        }

        @Override
        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) {
            this.validHandler = handler;
            return this;
        }

        @Override
        public SimpleForm build() {
            return new SimpleFormImpl(title, content, buttons, validHandler);
        }
    }
}
