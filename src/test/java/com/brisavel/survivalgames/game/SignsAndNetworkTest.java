/*
 * Tests join signs and the network modes of the plugin on the running test server. restartAs stops
 * the server, edits config.yml as text and starts again, so that each test can switch between
 * standalone, lobby and game-server mode. lines reads a sign's front text back as plain strings. A
 * lobby reads game servers from the status line their ping returns and sends players there by
 * BungeeCord plugin messages, and a game server puts arriving players into its game.
 */
package com.brisavel.survivalgames.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisavel.survivalgames.ServerTest;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.network.NetworkManager;
import com.brisavel.survivalgames.network.ServerStatus;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.junit.jupiter.api.Test;

import standin.StandInPing;
import standin.StandInServer;

/**
 * Jobs 48 and 49: join signs; a lobby reading game servers by ping and sending players there, and
 * a game server putting arriving players into its game.
 */
class SignsAndNetworkTest extends ServerTest {

    private SurvivalGames plugin() {
        return (SurvivalGames) server.getPlugin();
    }

    /** Restarts the server with the network settings replaced. */
    private void restartAs(String mode, String servers) throws IOException {
        // The server is stopped before editing, so the new values are read when it starts again.
        server.stop();
        Path config = dir.resolve("plugins/SurvivalGames/config.yml");
        // Plain replacements of the default lines switch the mode, set the arena to island, fill
        // in the server map and ping every second instead of every five; a line that does not
        // match exactly is left as it is.
        Files.writeString(config, Files.readString(config).replace("mode: standalone", "mode: " + mode)
                .replace("arena: ''", "arena: island").replace("servers: {}", "servers: " + servers)
                .replace("ping-seconds: 5", "ping-seconds: 1"));
        // The same directory is reused, so the plugin's files, signs included, carry over into the
        // new server.
        server = StandInServer.start(dir);
    }

    private List<String> lines(Block block) {
        Sign sign = (Sign) block.getState();
        return IntStream.range(0, 4).mapToObj(i -> PlainTextComponentSerializer.plainText().serialize(sign.getSide(Side.FRONT).line(i))).toList();
    }

    @Test
    void signJoinsTheGameAndShowsItsState() throws IOException {
        type("sg arena create island --generate", "sg game island create");
        waitFor("CONSOLE", "Game created in island.");
        type("join Alice op", "join Bob",
                "Alice sign 5 70 5 [sg]|island", "wait 1");
        assertSeen("Alice", "Join sign for island created.");
        Block block = server.getWorlds().getFirst().getBlockAt(5, 70, 5);
        // The plugin rewrites the typed sign into a tag, the arena, the game type and the state
        // with players over the maximum.
        assertEquals(List.of("[SG]", "island", "Survival Games", "Lobby 0/24"), lines(block));
        type("Bob use 5 70 5", "wait 1");
        assertSeen("Bob", "Bob joined the game. (1/24)");
        assertEquals("Lobby 1/24", lines(block).get(3));
        // After a restart the sign is loaded back from disk with its target.
        restartAs("standalone", "{}");
        assertEquals("island", plugin().getSignManager().getSigns().getFirst().target());
        assertNoErrors();
    }

    @Test
    void onlyAdminsMakeAndBreakSigns() {
        // Bob is not an op, so his sign stays as he typed it and is not registered. Alice's sign
        // for nope is refused, her sign for island is registered, and both break attempts made
        // without sneaking leave it standing.
        type("sg arena create island --generate", "join Alice op", "join Bob", "Bob sign 1 70 1 [sg]|island",
                "Alice sign 2 70 1 [sg]|nope", "Alice sign 3 70 1 [sg]|island", "Bob break 3 70 1", "Alice break 3 70 1");
        assertEquals(1, plugin().getSignManager().getSigns().size());
        assertEquals("[sg]", lines(server.getWorlds().getFirst().getBlockAt(1, 70, 1)).getFirst());
        assertSeen("Alice", "Arena nope not found.");
        assertEquals(Material.OAK_SIGN, server.getWorlds().getFirst().getBlockAt(3, 70, 1).getType());
        // Only a sneaking op removes a registered sign, so Alice sneaks before her second break.
        server.getPlayerExact("Alice").setSneaking(true);
        type("Alice break 3 70 1");
        assertSeen("Alice", "Sign removed.");
        assertTrue(plugin().getSignManager().getSigns().isEmpty());
        assertNoErrors();
    }

    @Test
    void lobbyPingsGameServersAndSendsPlayers() throws Exception {
        int closed;
        // Binding to port 0 picks a free port, which is closed again at once, so game2 points at a
        // port where nothing answers.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try (StandInPing ping = new StandInPing(0)) {
            restartAs("lobby", "{game1: '127.0.0.1:" + ping.getPort() + "', game2: '127.0.0.1:" + closed + "'}");
            // the game server answering here is this very server, with a game server's motd
            server.motd(Component.text("SG;LOBBY;3;24;island;survival-games"));
            NetworkManager network = plugin().getNetworkManager();
            // With pings each second, the test waits until game1's status shows the 3 players.
            waitUntil(() -> network.getStatus("game1").players() == 3);
            assertEquals(new ServerStatus(ServerStatus.State.LOBBY, 3, 24, "island", "survival-games"), network.getStatus("game1"));
            assertEquals(ServerStatus.OFFLINE, network.getStatus("game2"));
            // /sg join game1, the bare /sg join and using the sign each send Dave to game1, giving
            // the three Connect messages counted below. game2 is offline, nope is unknown, and
            // there is no game to spectate.
            type("join Dave op", "Dave /sg join game1", "Dave /sg join game2", "Dave /sg join nope", "Dave /sg join", "Dave /sg spectate",
                    "Dave sign 5 70 5 [sg]|game1", "Dave use 5 70 5");
        }
        assertSeen("Dave", "Connecting to game1...");
        assertSeen("Dave", "The server game2 is not available right now.");
        assertSeen("Dave", "Server nope not found.");
        assertSeen("Dave", "There is no game to spectate.");
        assertSeen("Dave", "Join sign for the server game1 created.");
        assertEquals(3, server.seen("Dave").stream().filter(line -> line.equals("plugin message BungeeCord: Connect game1")).count());
        assertNoErrors();
    }

    @Test
    void gameServerTakesArrivingPlayersIntoItsGame() throws IOException {
        type("sg arena create island --generate");
        // In game-server mode the configured arena island hosts the game, and the wait 2 below
        // lets Carol be put into it.
        restartAs("game-server", "{}");
        type("join Carol", "wait 2");
        assertSeen("Carol", "Carol joined the game. (1/24)");
        // The server's status line now reports the lobby with 1 of 24 players.
        assertEquals("SG;LOBBY;1;24;island;survival-games", PlainTextComponentSerializer.plainText().serialize(server.motd()));
        type("Carol /sg leave");
        // Leaving the game sends the player back to the server named lobby.
        assertSeen("Carol", "plugin message BungeeCord: Connect lobby");
        assertFalse(plugin().getNetworkManager().isLobby());
        assertNoErrors();
    }
}
