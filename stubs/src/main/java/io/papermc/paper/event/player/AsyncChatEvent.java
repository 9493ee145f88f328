/*
 * Keeps viewers, renderer, message and the cancel flag for chat handlers.
 */
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public final class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private final Set<Audience> viewers;
    private ChatRenderer renderer;
    private Component message;
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer,
            Component message, Component originalMessage, SignedMessage signedMessage) {
        // originalMessage and signedMessage are ignored in this stub, unlike Paper, whose event
        // returns them from its accessors.
        super(player, async);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
    }

    public Set<Audience> viewers() {
        return viewers;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    public void renderer(ChatRenderer renderer) {
        this.renderer = renderer;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
