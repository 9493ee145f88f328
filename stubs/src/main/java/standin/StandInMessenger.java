package standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;

/**
 * Stand-in server part, not the real server: which plugin registered which outgoing channel.
 */
public class StandInMessenger implements Messenger {

    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Channel names go unchecked here, unlike Bukkit, which rejects invalid ones.
        outgoing.add(plugin.getName() + " " + channel);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(plugin.getName() + " " + channel);
    }
}
