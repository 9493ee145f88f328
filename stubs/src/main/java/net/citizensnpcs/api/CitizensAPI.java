package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

/**
 * Stand-in for the Citizens API, not the real one: only what this project calls.
 */
public final class CitizensAPI {

    private static NPCRegistry registry;

    private CitizensAPI() {}

    public static NPCRegistry getNPCRegistry() {
        return registry;
    }

    public static void setNPCRegistry(NPCRegistry registry) {
        CitizensAPI.registry = registry;
    }
}
