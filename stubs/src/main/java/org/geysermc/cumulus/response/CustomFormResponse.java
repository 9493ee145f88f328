package org.geysermc.cumulus.response;

import java.util.List;

/**
 * Stand-in for the floodgate/Cumulus API (Bedrock forms), not the real one: only what this project calls.
 */
public record CustomFormResponse(List<Object> values) {

    public String asInput(int index) {
        return (String) values.get(index);
    }

    public int asDropdown(int index) {
        return (Integer) values.get(index);
    }
}
