/*
 * Connects Citizens NPCs to NpcSupport, using each NPC's numeric id, written as a string, as its
 * key. Name reads and writes go through the Citizens registry, and right-clicks are passed on to
 * NpcSupport.clicked with the clicker and that id.
 */
package com.brisavel.survivalgames.integrations;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.Nullable;

/**
 * Citizens bridge for {@link NpcSupport}: NPCs by id.
 */
class CitizensHook implements NpcSupport.Hook, Listener {

    private final NpcSupport support;

    CitizensHook(NpcSupport support) {
        this.support = support;
    }

    /**
     * Parses the key as a Citizens id. A key that isn't a whole number yields null, just like an
     * id the registry doesn't know, and then getName and setName do nothing.
     */
    @Nullable
    private static NPC npc(String key) {
        try {
            return CitizensAPI.getNPCRegistry().getById(Integer.parseInt(key));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    public @Nullable String getName(String key) {
        NPC npc = npc(key);
        return npc == null ? null : npc.getName();
    }

    @Override
    public void setName(String key, String name) {
        NPC npc = npc(key);
        if (npc != null) npc.setName(name);
    }

    @EventHandler
    public void onClick(NPCRightClickEvent event) {
        // The id is turned back into a string so that it matches the keys npc parses; NPC 7 gives
        // "7".
        support.clicked(event.getClicker(), String.valueOf(event.getNPC().getId()));
    }

}
