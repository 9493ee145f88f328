package com.brisavel.survivalgames.integrations;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.game.SignManager;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.network.NetworkManager;
import com.brisavel.survivalgames.network.ServerStatus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Join NPCs of Citizens or FancyNpcs: an NPC linked to an arena (or, on a lobby, a server) joins
 * whoever clicks it and shows the game's status as its name. Links are kept in npcs.yml.
 */
public class NpcSupport {

    /**
     * What an NPC plugin offers: NPCs by key, their names, and clicks reported to {@link #clicked}.
     */
    interface Hook {
        @Nullable String getName(String npc);

        void setName(String npc, String name);
    }

    private final SurvivalGames plugin;
    private final File file;
    private final Map<String, String> links = new LinkedHashMap<>();
    // the NPCs' own names, given back by removeStatus
    private final Map<String, String> names = new HashMap<>();
    // players about to click an NPC: the target to link, or empty to unlink
    private final Map<UUID, Optional<String>> pending = new HashMap<>();
    @Nullable
    private Hook hook;

    public NpcSupport(SurvivalGames plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "npcs.yml");
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        for (String npc : data.getKeys(false)) links.put(npc, data.getString(npc));
        try {
            if (Bukkit.getPluginManager().isPluginEnabled("Citizens")) hook = new CitizensHook(this);
            else if (Bukkit.getPluginManager().isPluginEnabled("FancyNpcs")) hook = new FancyNpcsHook(this);
            if (hook != null) Bukkit.getPluginManager().registerEvents((org.bukkit.event.Listener) hook, plugin);
        } catch (Exception | LinkageError ex) {
            Debug.warn("Couldn't hook into the NPC plugin: " + ex);
            hook = null;
        }
        Bukkit.getScheduler().runTaskTimer(plugin, this::updateStatus, 40, 40);
    }

    public Map<String, String> getLinks() {
        return links;
    }

    /**
     * The player's next click on an NPC links it to the target, or unlinks it when the target is null.
     */
    public void select(Player player, @Nullable String target) {
        if (hook == null) {
            player.sendMessage(I.prefixed(player, LangText.NPC_NO_PLUGIN));
            return;
        }
        pending.put(player.getUniqueId(), Optional.ofNullable(target));
        player.sendMessage(target == null ? I.prefixed(player, LangText.NPC_CLICK_TO_UNLINK)
                : I.prefixed(player, LangText.NPC_CLICK_TO_LINK, target));
    }

    /**
     * A click of a player on an NPC, from the hook.
     */
    void clicked(Player player, String npc) {
        Optional<String> selected = pending.remove(player.getUniqueId());
        if (selected != null) {
            if (selected.isPresent()) {
                links.put(npc, selected.get());
                player.sendMessage(I.prefixed(player, LangText.NPC_LINKED, npc, selected.get()));
            } else if (links.remove(npc) != null) {
                restoreName(npc);
                player.sendMessage(I.prefixed(player, LangText.NPC_UNLINKED, npc));
            } else {
                player.sendMessage(I.prefixed(player, LangText.NPC_NOT_LINKED));
            }
            save();
            updateStatus();
            return;
        }
        String target = links.get(npc);
        if (target == null) return;
        NetworkManager network = plugin.getNetworkManager();
        plugin.getUsageStats().joined(UsageStats.Join.NPC);
        if (network.isLobby()) {
            network.joinServer(player, target);
            return;
        }
        Arena arena = plugin.getArenaManager().get(target);
        if (arena == null) player.sendMessage(I.prefixed(player, LangText.ARENA_NOT_FOUND, target));
        else plugin.getGameManager().join(plugin.getUser(player), arena);
    }

    private void updateStatus() {
        if (hook == null) return;
        links.forEach((npc, target) -> {
            String name = hook.getName(npc);
            if (name == null) return;
            names.putIfAbsent(npc, name);
            ServerStatus status = plugin.getSignManager().status(target);
            hook.setName(npc, I.legacy(LangText.NPC_STATUS,
                    target, SignManager.stateText(status), status.players(), status.maxPlayers()));
        });
    }

    private void restoreName(String npc) {
        String name = names.remove(npc);
        if (name != null && hook != null) hook.setName(npc, name);
    }

    /**
     * Gives the NPCs their own names back.
     */
    public void removeStatus() {
        for (String npc : new java.util.ArrayList<>(names.keySet())) restoreName(npc);
    }

    private void save() {
        YamlConfiguration data = new YamlConfiguration();
        links.forEach(data::set);
        try {
            data.save(file);
        } catch (IOException ex) {
            Debug.warn("Couldn't save the NPC links", ex);
        }
    }

}
