package standin.plugins;

import de.oliver.fancynpcs.api.Npc;
import de.oliver.fancynpcs.api.NpcData;
import de.oliver.fancynpcs.api.NpcManager;
import de.oliver.fancynpcs.api.events.NpcInteractEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Stand-in for FancyNpcs, not the real one: NPCs by name. Console verbs {@code npc NAME DISPLAYNAME}
 * makes an NPC, {@code npc} lists them, {@code PLAYER npc NAME} clicks one.
 */
public class FancyNpcsPlugin extends JavaPlugin implements de.oliver.fancynpcs.api.FancyNpcsPlugin, NpcManager {

    private static final class StandInNpc implements Npc, NpcData {
        private final String name;
        private String displayName;

        private StandInNpc(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        @Override
        public NpcData getData() {
            return this;
        }

        /**
         * Does nothing in this stub, unlike FancyNpcs, where it resends the NPC to the players who
         * can see it; a changed display name shows only through getDisplayName.
         */
        @Override
        public void updateForAll() {
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }

    private final Map<String, Npc> npcs = new ConcurrentSkipListMap<>();

    @Override
    public void onEnable() {
        StandInServer server = StandInServer.get();
        server.verb("npc", (verb, args) -> {
            if (args.length > 1) npcs.put(args[0], new StandInNpc(args[0], args[1]));
            npcs.values().forEach(npc -> server.print(getName(), "NPC " + npc.getData().getName() + ": " + npc.getData().getDisplayName()));
        });
        server.playerVerb("npc", (player, args) -> Bukkit.getPluginManager().callEvent(new NpcInteractEvent(npcs.get(args[0]), player)));
    }

    @Override
    public NpcManager getNpcManager() {
        return this;
    }

    @Override
    public Npc getNpc(String name) {
        return npcs.get(name);
    }
}
