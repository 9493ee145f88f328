package standin.plugins;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.plugin.java.JavaPlugin;
import org.mvplugins.multiverse.core.MultiverseCoreApi;
import org.mvplugins.multiverse.core.world.WorldManager;

import standin.StandInServer;

/**
 * Stand-in for Multiverse-Core, not the real one: the names of the worlds it knows, kept in
 * plugins/Multiverse-Core/worlds.txt. Console verb {@code mv [NAME]} adds a world (when given) and
 * prints the list.
 */
public class MultiversePlugin extends JavaPlugin implements MultiverseCoreApi, WorldManager {

    private final Set<String> worlds = new CopyOnWriteArraySet<>();

    private File file() {
        return new File(getDataFolder(), "worlds.txt");
    }

    @Override
    public void onEnable() {
        try {
            if (file().exists()) worlds.addAll(Files.readAllLines(file().toPath()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        StandInServer.get().verb("mv", (verb, args) -> {
            if (args.length > 0 && worlds.add(args[0])) save();
            StandInServer.get().print(getName(), "Worlds: " + String.join(", ", worlds));
        });
    }

    private void save() {
        try {
            Files.createDirectories(getDataFolder().toPath());
            Files.write(file().toPath(), List.copyOf(worlds));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public WorldManager getWorldManager() {
        return this;
    }

    @Override
    public Collection<String> getWorldNames() {
        return List.copyOf(worlds);
    }

    @Override
    public void removeWorld(String name) {
        worlds.remove(name);
        save();
    }
}
