package standin.plugins;

import de.simonsator.partyandfriends.spigot.api.pafplayers.PAFPlayer;
import de.simonsator.partyandfriends.spigot.api.pafplayers.PAFPlayerManager;
import de.simonsator.partyandfriends.spigot.api.party.PartyManager;
import de.simonsator.partyandfriends.spigot.api.party.PlayerParty;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Stand-in for Party and Friends (its Spigot API plugin, Spigot-Party-API-PAF), not the real one: a
 * party registry. Console verb {@code party LEADER MEMBER...} makes a party.
 */
public class PartyAndFriendsPlugin extends JavaPlugin {

    private record Member(UUID getUniqueId) implements PAFPlayer {
    }

    private record Party(PAFPlayer getLeader, List<PAFPlayer> getAllPlayers) implements PlayerParty {
    }

    private final Map<UUID, PlayerParty> parties = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        PAFPlayerManager.setInstance(new PAFPlayerManager() {
            @Override
            public PAFPlayer getPlayer(UUID player) {
                return new Member(player);
            }
        });
        PartyManager.setInstance(new PartyManager() {
            @Override
            public PlayerParty getParty(PAFPlayer player) {
                return parties.get(player.getUniqueId());
            }
        });
        StandInServer.get().verb("party", (verb, args) -> {
            List<PAFPlayer> members = PartiesPlugin.members(getName(), args).stream().<PAFPlayer>map(Member::new).toList();
            Party party = new Party(members.getFirst(), members);
            // A member of an earlier party now maps to this one, yet that old party still lists
            // them in getAllPlayers; in Party and Friends a player is in one party only.
            members.forEach(member -> parties.put(member.getUniqueId(), party));
        });
    }
}
