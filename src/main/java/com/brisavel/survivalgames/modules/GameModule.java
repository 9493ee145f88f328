package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.Participant;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for optional gameplay features, each with its own enable
 * switch and configuration section.  Modules register themselves with
 * the plugin and expose their config under the <code>modules.&lt;key&gt;</code>
 * path.
 */
public abstract class GameModule {

    /**
     * Shared plugin handle for subclasses.
     */
    protected final SurvivalGames plugin;
    private final String key;

    /**
     * Registers the module as it is constructed, so the plugin knows about every instance before
     * subclass constructors finish.
     */
    protected GameModule(SurvivalGames plugin, String key) {
        this.plugin = plugin;
        this.key = key;
        plugin.registerModule(this);
    }

    /**
     * Called on every tick of the given game.
     */
    public void tick(Game game) {}

    /**
     * Called when the given game stops.
     */
    public void stop(Game game) {}

    /**
     * Called when the killer eliminated the victim in the given game.
     */
    public void onKill(Game game, UUID killer, UUID victim) {}

    /**
     * Called when the given players won the game.
     */
    public void onWin(Game game, Collection<Player> winners) {}

    /**
     * Called when the participant is eliminated from the game.
     */
    public void onEliminated(Game game, Participant participant) {}

    public String getKey() {
        return key;
    }

    /**
     * The module-wide switch, <code>modules.&lt;key&gt;.enabled</code>.
     */
    public boolean isEnabled() {
        return config().getBoolean("enabled", true);
    }

    /**
     * The plugin decides whether the module is on. The game may be null.
     */
    protected final boolean isEnabled(@Nullable Game game) {
        return plugin.isModuleEnabled(key, game);
    }

    /**
     * Whether the module is used in the given game.
     */
    public boolean isUsed(@Nullable Game game) {
        return isEnabled(game);
    }

    /**
     * The module's configuration section, creating it if necessary.
     */
    protected ConfigurationSection config() {
        // Looks up modules.<key> and creates an empty section if it is missing, so callers never
        // get null. A missing key read from it gives the type's default.
        var configFile = plugin.getFileManager().getConfigFile();
        var section = configFile.getSection("modules." + key);
        return section != null ? section
                : configFile.getData().createSection("modules." + key);
    }

}
