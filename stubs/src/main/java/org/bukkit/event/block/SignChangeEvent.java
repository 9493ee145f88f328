/*
 * Unlike Paper's event, this one takes and keeps no sign side, so it cannot report which face was
 * edited.
 */
package org.bukkit.event.block;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class SignChangeEvent extends BlockEvent implements Cancellable {

    private final Player player;
    private final List<Component> lines;
    private boolean cancelled;

    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> lines) {
        super(theBlock);
        this.player = thePlayer;
        this.lines = lines;
    }

    public Player getPlayer() {
        return player;
    }

    public Component line(int index) {
        return lines.get(index);
    }

    public void line(int index, Component line) {
        lines.set(index, line);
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
