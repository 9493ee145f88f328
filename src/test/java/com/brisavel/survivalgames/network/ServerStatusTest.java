/*
 * Checks that a server status survives being written as a semicolon-separated MOTD and parsed
 * back, with an optional time field and a trailing newline allowed. It also checks that anything
 * foreign or malformed parses to OFFLINE.
 */
package com.brisavel.survivalgames.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brisavel.survivalgames.network.ServerStatus.State;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class ServerStatusTest {

    @Test
    void motdRoundTrip() {
        ServerStatus lobby = new ServerStatus(State.LOBBY, 3, 24, "Island", "survival-games", Instant.ofEpochSecond(1_700_000_000));
        assertEquals(lobby, ServerStatus.parse(lobby.toMotd() + "\n"));
        ServerStatus running = new ServerStatus(State.INGAME, 7, 24, "Island", "uhc");
        assertEquals("SG;INGAME;7;24;Island;uhc", running.toMotd());
        assertEquals(running, ServerStatus.parse(running.toMotd()));
    }

    @Test
    void foreignOrBrokenMotdIsOffline() {
        // The cases are null, empty, plain text, a wrong prefix, too few fields, an unknown state,
        // a non-numeric count and a last field that is not a time.
        for (String motd : new String[] {null, "", "A Minecraft Server", "XX;LOBBY;1;2;a;b", "SG;LOBBY;1;2;a",
                "SG;WAITING;1;2;a;b", "SG;LOBBY;one;2;a;b", "SG;LOBBY;1;2;a;b;soon"}) {
            assertEquals(ServerStatus.OFFLINE, ServerStatus.parse(motd), motd);
        }
    }
}
