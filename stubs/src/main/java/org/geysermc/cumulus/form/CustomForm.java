package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.CustomFormResponse;

/**
 * Stand-in for the floodgate/Cumulus API (Bedrock forms), not the real one: only what this project calls.
 */
public record CustomForm(String title, List<String> labels, List<List<String>> options,
                         Consumer<CustomFormResponse> handler) implements Form {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String title = "";
        private final List<String> labels = new ArrayList<>();
        private final List<List<String>> options = new ArrayList<>();
        private Consumer<CustomFormResponse> handler = response -> {};

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /** A text input; its options list is empty. */
        public Builder input(String label) {
            labels.add(label);
            options.add(List.of());
            return this;
        }

        public Builder dropdown(String label, List<String> choices) {
            labels.add(label);
            options.add(List.copyOf(choices));
            return this;
        }

        public Builder validResultHandler(Consumer<CustomFormResponse> handler) {
            this.handler = handler;
            return this;
        }

        public CustomForm build() {
            return new CustomForm(title, List.copyOf(labels), List.copyOf(options), handler);
        }
    }
}
