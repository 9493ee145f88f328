package net.citizensnpcs.api.npc;

/**
 * Stand-in for the Citizens API, not the real one: only what this project calls.
 */
public interface NPCRegistry {

    NPC getById(int id);
}
