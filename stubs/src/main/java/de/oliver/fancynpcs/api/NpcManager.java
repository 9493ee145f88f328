package de.oliver.fancynpcs.api;

/**
 * Stand-in for the FancyNpcs API, not the real one: only what this project calls.
 */
public interface NpcManager {

    Npc getNpc(String name);
}
