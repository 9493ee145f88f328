package standin.plugins;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Stand-in for PlaceholderAPI, not the real one: {@code %identifier_params%} is answered by the
 * expansion registered for the identifier. Console verb {@code papi PLAYER TEXT} prints the text with
 * its placeholders set for the player.
 */
public class PlaceholderApiPlugin extends JavaPlugin {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    @Override
    public void onEnable() {
        PlaceholderExpansion.REGISTERED.clear();
        StandInServer.get().verb("papi", (verb, args) -> StandInServer.get().print(getName(),
                setPlaceholders(Bukkit.getOfflinePlayerIfCached(args[0]), String.join(" ", Arrays.copyOfRange(args, 1, args.length)))));
    }

    @Override
    public void onDisable() {
        PlaceholderExpansion.REGISTERED.clear();
    }

    private static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = PlaceholderExpansion.REGISTERED.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(result).toString();
    }
}
