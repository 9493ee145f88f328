package org.geysermc.cumulus.response;

/**
 * Stand-in for the floodgate/Cumulus API (Bedrock forms), not the real one: only what this project calls.
 */
public record SimpleFormResponse(int clickedButtonId) {
}
