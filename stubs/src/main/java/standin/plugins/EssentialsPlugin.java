package standin.plugins;

import com.earth2me.essentials.IEssentials;
import com.earth2me.essentials.User;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Stand-in for Essentials, not the real one: users with god mode. Console verb
 * {@code PLAYER god [on|off]} sets god mode and prints it.
 */
public class EssentialsPlugin extends JavaPlugin implements IEssentials {

    private static final class StandInUser implements User {
        private boolean godMode;

        @Override
        public boolean isGodModeEnabled() {
            return godMode;
        }

        @Override
        public void setGodModeEnabled(boolean enabled) {
            godMode = enabled;
        }
    }

    /**
     * God mode is kept in memory only, so it is lost when the plugin stops, while Essentials saves
     * it with each user's data.
     */
    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        StandInServer.get().playerVerb("god", (player, args) -> {
            User user = getUser(player);
            if (args.length > 0) user.setGodModeEnabled(args[0].equalsIgnoreCase("on"));
            StandInServer.get().print(getName(), "God mode of " + player.getName() + ": " + (user.isGodModeEnabled() ? "on" : "off"));
        });
    }

    @Override
    public User getUser(Player player) {
        return users.computeIfAbsent(player.getUniqueId(), id -> new StandInUser());
    }
}
