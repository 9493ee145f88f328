package com.brisavel.survivalgames.user;

import com.brisavel.survivalgames.game.Game;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The session of an online player: the game they are in, whether they spectate it, and their
 * stored inventory.
 */
public class GamePlayer {

    private final Player player;
    private final UserStorage storage;
    /** Volatile, since the async chat event reads game and spectator. */
    private volatile Game game;
    private volatile boolean spectator;

    public GamePlayer(Player player) {
        this.player = player;
        this.storage = new UserStorage(player);
    }

    public Player getPlayer() {
        return player;
    }

    @Nullable
    public Game getGame() {
        return game;
    }

    public void setGame(@Nullable Game game) {
        this.game = game;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public UserStorage getStorage() {
        return storage;
    }

}
