package standin.plugins;

import com.alessiodp.parties.api.Parties;
import com.alessiodp.parties.api.interfaces.PartiesAPI;
import com.alessiodp.parties.api.interfaces.Party;
import com.alessiodp.parties.api.interfaces.PartyPlayer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Stand-in for the Parties plugin, not the real one: a party registry. Console verb
 * {@code party LEADER MEMBER...} makes a party (see {@link #members}).
 */
public class PartiesPlugin extends JavaPlugin implements PartiesAPI {

    private record StandInParty(UUID getId, UUID getLeader, Set<UUID> getMembers) implements Party {
    }

    private final Map<UUID, Party> parties = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> partyOf = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        Parties.setApi(this);
        StandInServer.get().verb("party", (verb, args) -> {
            List<UUID> members = members(getName(), args);
            Party party = new StandInParty(UUID.randomUUID(), members.getFirst(), new LinkedHashSet<>(members));
            parties.put(party.getId(), party);
            // A member of an earlier party is pointed to this one here, yet the old party still
            // lists them in getMembers; in Parties a player belongs to one party only.
            members.forEach(member -> partyOf.put(member, party.getId()));
        });
    }

    /** The players of the names (leader first), online or seen before; prints the new party. */
    static List<UUID> members(String plugin, String[] names) {
        List<UUID> members = java.util.Arrays.stream(names).map(name -> {
            var player = Bukkit.getOfflinePlayerIfCached(name);
            if (player == null) throw new IllegalArgumentException("Unknown player " + name);
            return player.getUniqueId();
        }).toList();
        StandInServer.get().print(plugin, "Party of " + names[0] + ": " + String.join(", ", names));
        return members;
    }

    @Override
    public PartyPlayer getPartyPlayer(UUID player) {
        return () -> partyOf.get(player);
    }

    @Override
    public Party getParty(UUID id) {
        return parties.get(id);
    }
}
