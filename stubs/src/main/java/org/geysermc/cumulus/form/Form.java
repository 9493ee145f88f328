package org.geysermc.cumulus.form;

/**
 * Stand-in for the floodgate/Cumulus API (Bedrock forms), not the real one: only what this project calls.
 */
public interface Form {

    String title();
}
