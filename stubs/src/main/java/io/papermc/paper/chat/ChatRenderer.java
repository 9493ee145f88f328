package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
@FunctionalInterface
public interface ChatRenderer {

    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    static ChatRenderer viewerUnaware(ViewerUnaware renderer) {
        return (source, name, message, viewer) -> renderer.render(source, name, message);
    }

    @FunctionalInterface
    interface ViewerUnaware {

        Component render(Player source, Component sourceDisplayName, Component message);
    }
}
