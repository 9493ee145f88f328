package com.alessiodp.parties.api;

import com.alessiodp.parties.api.interfaces.PartiesAPI;

/**
 * Stand-in for the Parties plugin API, not the real one: only what this project calls.
 */
public final class Parties {

    private static PartiesAPI api;

    private Parties() {}

    public static PartiesAPI getApi() {
        return api;
    }

    public static void setApi(PartiesAPI api) {
        Parties.api = api;
    }
}
