/*
 * Keeps one priority-sorted handler list that registration and disabling replace under the lock
 * and that dispatch reads without it.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in server part, not the real server: the plugins by name and the event bus, which calls
 * {@code @EventHandler} methods by priority and honours {@code ignoreCancelled}.
 */
public class StandInPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority,
                           boolean ignoreCancelled) {
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private volatile List<Handler> handlers = List.of();
    /** Events that have their own handler list in Paper: handlers of their superclasses don't get them. */
    private static final List<Class<?>> OWN_HANDLERS = List.of(PlayerTeleportEvent.class, PlayerPortalEvent.class, BlockFormEvent.class);

    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** Enables the plugin; an error in onEnable is logged and leaves it disabled, as on Paper. */
    public boolean enablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
            return true;
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin, ex);
            disablePlugin(plugin);
            return false;
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            try {
                plugin.setEnabled(false);
            } catch (Throwable ex) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin, ex);
            }
        }
        // The disable event, handler removal and task cancelling run even for a plugin that was
        // not enabled; Paper does nothing in that case.
        callEvent(new PluginDisableEvent(plugin));
        synchronized (this) {
            handlers = handlers.stream().filter(handler -> handler.plugin != plugin).toList();
        }
        StandInServer.get().getScheduler().cancelTasks(plugin);
    }

    @Override
    public synchronized @Nullable Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(Plugin[]::new);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public boolean isPluginEnabled(@Nullable Plugin plugin) {
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Listeners are accepted while their plugin is disabled and for event classes without a
        // handler list (even Event itself); Paper rejects both.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Handler> added = new ArrayList<>();
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            added.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], annotation.priority(),
                    annotation.ignoreCancelled()));
        }
        synchronized (this) {
            List<Handler> all = new ArrayList<>(handlers);
            all.addAll(added);
            all.sort(Comparator.comparing(Handler::priority));
            handlers = List.copyOf(all);
        }
    }

    @Override
    public void callEvent(Event event) {
        // Async events called from the main thread, or sync events from another thread, are
        // dispatched here; Paper throws IllegalStateException for these.
        for (Handler handler : handlers) {
            if (!handler.type.isInstance(event)
                    || OWN_HANDLERS.stream().anyMatch(own -> own.isInstance(event) && !own.isAssignableFrom(handler.type))) continue;
            if (handler.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException ex) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
