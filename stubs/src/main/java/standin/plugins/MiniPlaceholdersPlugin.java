package standin.plugins;

import io.github.miniplaceholders.api.MiniPlaceholders;

import java.util.Arrays;
import java.util.Set;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Stand-in for the MiniPlaceholders plugin, not the real one: the served API keeps the expansions.
 * Console verb {@code mini PLAYER TEXT} prints the MiniMessage text with the placeholders resolved for
 * the player. The expansions are dropped when it stops, as the next server in the same JVM starts anew.
 */
public class MiniPlaceholdersPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        StandInServer.get().verb("mini", (verb, args) -> StandInServer.get().print(getName(), PlainTextComponentSerializer.plainText()
                .serialize(MiniMessage.miniMessage().deserialize(String.join(" ", Arrays.copyOfRange(args, 1, args.length)),
                        MiniPlaceholders.getAudienceGlobalPlaceholders(Bukkit.getPlayerExact(args[0]))))));
    }

    @Override
    public void onDisable() {
        try {
            var field = MiniPlaceholders.class.getDeclaredField("expansions");
            field.setAccessible(true);
            ((Set<?>) field.get(null)).clear();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
