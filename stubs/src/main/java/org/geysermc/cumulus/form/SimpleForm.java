package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.SimpleFormResponse;

/**
 * Stand-in for the floodgate/Cumulus API (Bedrock forms), not the real one: only what this project calls.
 */
public record SimpleForm(String title, List<String> buttons, Consumer<SimpleFormResponse> handler) implements Form {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String title = "";
        private final List<String> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> handler = response -> {};

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder button(String text) {
            buttons.add(text);
            return this;
        }

        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) {
            this.handler = handler;
            return this;
        }

        public SimpleForm build() {
            return new SimpleForm(title, List.copyOf(buttons), handler);
        }
    }
}
