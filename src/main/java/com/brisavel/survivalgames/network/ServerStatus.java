/*
 * Encodes a server's game state, player counts, arena, game type and optional opening time as a
 * semicolon-separated motd string, and decodes it again. of builds a status from a live Game,
 * toMotd writes the fields in order, and parse reads them back. Any motd without the prefix, or
 * any bad field, yields OFFLINE.
 */
package com.brisavel.survivalgames.network;

import com.brisavel.survivalgames.game.Game;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a server announces about itself, carried in its motd.
 */
public record ServerStatus(State state, int players, int maxPlayers, String arena, String type,
                           @Nullable Instant opens) {

    public static final String MOTD_PREFIX = "SG";

    /**
     * The shared offline value has zero players, empty arena and type, and no opening time.
     */
    public static final ServerStatus OFFLINE = new ServerStatus(State.OFFLINE, 0, 0, "", "");

    public ServerStatus(State state, int players, int maxPlayers, String arena, String type) {
        this(state, players, maxPlayers, arena, type, null);
    }

    /** The status of a live game, or an offline one for a null or stopped game. */
    public static ServerStatus of(@Nullable Game game) {
        if (game == null || game.isStopped()) return OFFLINE;
        State state = switch (game.getState()) {
            case LOBBY -> State.LOBBY;
            case STARTING, RUNNING -> State.INGAME;
            case ENDED -> State.ENDING;
        };
        // In the lobby the count is participants; once the game is starting or running, it is the
        // players in the game.
        int players = state == State.LOBBY ? game.getParticipants().size() : game.getPlayers().size();
        // An ending game announces no opening time.
        Instant opens = state == State.ENDING ? null : game.getOpening();
        return new ServerStatus(state, players, game.getMaxPlayers(),
                game.getArena().getName(), game.getType().getKey(), opens);
    }

    public String toMotd() {
        String value = MOTD_PREFIX + ";" + state.name() + ";" + players + ";" + maxPlayers + ";" + arena + ";" + type;
        // The opening time is written as epoch seconds in a seventh field, which is left out when
        // there is none.
        return opens == null ? value : value + ";" + opens.getEpochSecond();
    }

    /** Parses a motd, or the offline status when it was not ours. */
    public static @NotNull ServerStatus parse(@Nullable String value) {
        if (value == null) return OFFLINE;
        // The limit of 7 caps the split at seven fields; fewer than six fields, or a different
        // first field, means the motd is treated as offline.
        String[] parts = value.trim().split(";", 7);
        if (parts.length < 6 || !parts[0].equals(MOTD_PREFIX)) return OFFLINE;
        try {
            Instant opens = parts.length == 7 ? Instant.ofEpochSecond(Long.parseLong(parts[6])) : null;
            return new ServerStatus(State.valueOf(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                    parts[4], parts[5], opens);
        } catch (IllegalArgumentException ex) {
            return OFFLINE;
        }
    }

    public boolean isJoinable() {
        // A full lobby is not joinable: with 24 of 24 players this returns false.
        return state == State.LOBBY && players < maxPlayers;
    }

    public boolean isRunning() {
        return state == State.INGAME;
    }

    @Nullable
    public Instant opens() {
        return opens;
    }

    public enum State {
        LOBBY, INGAME, ENDING, OFFLINE
    }

}
