package org.geysermc.floodgate.api;

import java.util.UUID;

import org.geysermc.cumulus.form.Form;

/**
 * Stand-in for the floodgate/Cumulus API (Bedrock forms), not the real one: only what this project calls.
 */
public interface FloodgateApi {

    static FloodgateApi getInstance() {
        return Holder.api;
    }

    boolean isFloodgatePlayer(UUID player);

    boolean sendForm(UUID player, Form form);

    /** Set by the floodgate plugin when it starts. */
    final class Holder {
        public static FloodgateApi api;

        private Holder() {}
    }
}
