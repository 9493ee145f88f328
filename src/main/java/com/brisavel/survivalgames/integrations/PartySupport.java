package com.brisavel.survivalgames.integrations;

import com.alessiodp.parties.api.Parties;
import com.alessiodp.parties.api.interfaces.Party;
import com.alessiodp.parties.api.interfaces.PartyPlayer;
import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;

import de.simonsator.partyandfriends.spigot.api.pafplayers.PAFPlayer;
import de.simonsator.partyandfriends.spigot.api.pafplayers.PAFPlayerManager;
import de.simonsator.partyandfriends.spigot.api.party.PartyManager;
import de.simonsator.partyandfriends.spigot.api.party.PlayerParty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Parties from Parties or Party and Friends: a party plays as one team, and the members follow
 * their leader into a game.
 */
public class PartySupport {

    public PartySupport(SurvivalGames plugin) {
    }

    /**
     * The leader and the members of the player's party, null without a party.
     */
    @Nullable
    private List<UUID> party(Player player) {
        try {
            if (Bukkit.getPluginManager().isPluginEnabled("Parties")) {
                PartyPlayer partyPlayer = Parties.getApi().getPartyPlayer(player.getUniqueId());
                Party party = partyPlayer == null || partyPlayer.getPartyId() == null ? null
                        : Parties.getApi().getParty(partyPlayer.getPartyId());
                if (party != null) return members(party.getLeader(), party.getMembers());
            }
            if (Bukkit.getPluginManager().isPluginEnabled("Spigot-Party-API-PAF")) {
                PlayerParty party = PartyManager.getInstance().getParty(PAFPlayerManager.getInstance().getPlayer(player.getUniqueId()));
                if (party != null) return members(party.getLeader().getUniqueId(),
                        party.getAllPlayers().stream().map(PAFPlayer::getUniqueId).toList());
            }
        } catch (Exception | LinkageError ex) {
            Debug.warn("Couldn't read the party of " + player.getName() + ": " + ex);
        }
        return null;
    }

    private static List<UUID> members(UUID leader, Collection<UUID> members) {
        List<UUID> list = new ArrayList<>();
        list.add(leader);
        members.stream().filter(member -> !member.equals(leader)).forEach(list::add);
        return list;
    }

    /**
     * The id of the player's party (its leader), null without a party.
     */
    @Nullable
    public UUID getTeamParty(Player player) {
        List<UUID> party = party(player);
        return party == null ? null : party.getFirst();
    }

    /**
     * The online members of the party the player leads, who follow them into a game.
     */
    public List<Player> getFollowers(Player player) {
        List<UUID> party = party(player);
        if (party == null || !party.getFirst().equals(player.getUniqueId())) return List.of();
        return party.stream().skip(1).map(Bukkit::getPlayer).filter(Objects::nonNull).toList();
    }

}
