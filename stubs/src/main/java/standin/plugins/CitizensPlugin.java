package standin.plugins;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Stand-in for Citizens, not the real one: NPCs by id. Console verbs {@code npc ID NAME} makes an NPC,
 * {@code npc} lists them, {@code PLAYER npc ID} right-clicks one.
 */
public class CitizensPlugin extends JavaPlugin implements NPCRegistry {

    private static final class StandInNpc implements NPC {
        private final int id;
        private String name;

        private StandInNpc(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }
    }

    private final Map<Integer, NPC> npcs = new ConcurrentSkipListMap<>();

    @Override
    public void onEnable() {
        CitizensAPI.setNPCRegistry(this);
        StandInServer server = StandInServer.get();
        server.verb("npc", (verb, args) -> {
            if (args.length > 1) npcs.put(Integer.parseInt(args[0]), new StandInNpc(Integer.parseInt(args[0]), args[1]));
            npcs.values().forEach(npc -> server.print(getName(), "NPC " + npc.getId() + ": " + npc.getName()));
        });
        server.playerVerb("npc", (player, args) ->
                Bukkit.getPluginManager().callEvent(new NPCRightClickEvent(npcs.get(Integer.parseInt(args[0])), player)));
    }

    @Override
    public NPC getById(int id) {
        return npcs.get(id);
    }
}
