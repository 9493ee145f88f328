/*
 * Connects FancyNpcs NPCs to NpcSupport, with the NPC's name as its key. Lookups go through the
 * FancyNpcs NPC manager, the shown display name is read and changed, and interactions are reported
 * to NpcSupport.clicked.
 */
package com.brisavel.survivalgames.integrations;

import de.oliver.fancynpcs.api.FancyNpcsPlugin;
import de.oliver.fancynpcs.api.Npc;
import de.oliver.fancynpcs.api.events.NpcInteractEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.Nullable;

/**
 * FancyNpcs bridge for {@link NpcSupport}: NPCs by name.
 */
class FancyNpcsHook implements NpcSupport.Hook, Listener {

    private final NpcSupport support;

    FancyNpcsHook(NpcSupport support) {
        this.support = support;
    }

    @Override
    public @Nullable String getName(String key) {
        Npc npc = FancyNpcsPlugin.get().getNpcManager().getNpc(key);
        // The display name, not the key, is the text that NpcSupport overwrites with the status.
        return npc == null ? null : npc.getData().getDisplayName();
    }

    @Override
    public void setName(String key, String name) {
        Npc npc = FancyNpcsPlugin.get().getNpcManager().getNpc(key);
        if (npc == null) return;
        npc.getData().setDisplayName(name);
        // Sends the changed NPC out to all players; without this step the new name isn't shown.
        npc.updateForAll();
    }

    @EventHandler
    public void onClick(NpcInteractEvent event) {
        // The data name is the same key that getNpc looks up, so clicks match the stored links.
        support.clicked(event.getPlayer(), event.getNpc().getData().getName());
    }

}
