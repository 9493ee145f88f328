/*
 * Checks the plugin's hooks into other plugins by loading each plugin into the test server, with
 * "plugin ..." or restart(...), driving it through typed commands and asserting on what it
 * printed. arena() builds arena1 with two spawns plus any extra setup lines and waits for its
 * game. playToWin() plays that game until Alice wins and is shared by the economy and Discord
 * tests. The Discord test starts a local JDK HTTP server and compares the JSON body it receives.
 */
package com.brisavel.survivalgames.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisavel.survivalgames.ServerTest;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Jobs 50-58: the integrations with other plugins, each against the stand-in of that plugin, and the
 * Discord posts, to a local receiver.
 */
class IntegrationsTest extends ServerTest {

    /** Arena arena1 with two spawns, set up further by the lines given, and a game waiting for players. */
    private void arena(String... setup) {
        // Two spawns are added, one where Alice stands and one after she moves to 5 64 5, which is
        // enough for a two-player game.
        type("join Alice op", "world minecraft:arena1", "sg arena create arena1", "Alice /sg arena arena1 edit",
                "Alice /sg arena arena1 spawn add", "Alice move 5 64 5", "Alice /sg arena arena1 spawn add",
                "Alice /sg arena save");
        // The extra setup runs after the arena is saved but before the game is created, so
        // settings such as teamsize apply to the game.
        type(setup);
        type("sg game arena1 create");
        waitFor("CONSOLE", "Game created in arena1.");
    }

    /** Alice and Bob join arena1, the game starts and Bob dies, so Alice wins. */
    private void playToWin() {
        // Bob takes 100 damage and dies, leaving Alice as the only one alive. The second wait
        // gives the game time to end and pay out.
        type("join Bob", "Alice /sg join arena1", "Bob /sg join arena1", "sg game arena1 start --force", "wait 12",
                "Bob damage 100", "wait 12");
    }

    @Test
    void economyPaysRewards() throws IOException {
        type("plugin Vault");
        config("rewards.enabled", true);
        arena();
        playToWin();
        assertSeen("Alice", "You received $50.00 for winning.");
        type("eco Alice", "eco Bob");
        // Alice ends up holding 50 more than Bob, which is the win reward announced above.
        assertSeen("Vault", "Alice has $55.00");
        assertSeen("Vault", "Bob has $5.00");
        assertNoErrors();
    }

    @Test
    void partyMembersFollowTheirLeader() {
        arena();
        // The party plugin is loaded only after all four players have joined. Only the leader
        // Alice joins the game, and Bob is brought in with her.
        type("join Bob", "join Carol", "join Dave", "plugin Parties", "party Alice Bob", "Alice /sg join arena1");
        assertSeen("Bob", "You joined the game with the party of Alice.");
        // Both leave first, so the second party plugin is tested with a fresh pair, Carol leading
        // Dave.
        type("Alice /sg leave", "Bob /sg leave", "plugin Spigot-Party-API-PAF", "party Carol Dave",
                "Carol /sg join arena1");
        assertSeen("Dave", "You joined the game with the party of Carol.");
        assertNoErrors();
    }

    @ParameterizedTest
    @CsvSource({"Citizens, 7", "FancyNpcs, joiner"})
    void npcLinksJoinTheGame(String plugin, String npc) {
        type("join Alice op", "Alice /sg npc link arena1");
        // Before any NPC plugin is loaded, linking is refused.
        assertSeen("Alice", "NPCs need Citizens or FancyNpcs.");
        restart(plugin);
        arena();
        // The link command is followed by Alice clicking the NPC, which picks the NPC to link. The
        // 3-second wait lets the NPC's name be updated before "npc" prints it.
        type("npc " + npc + " Joiner", "Alice /sg npc link arena1", "Alice npc " + npc, "sg npc list", "wait 3", "npc");
        assertSeen("Alice", "NPC " + npc + " linked to arena1.");
        assertSeen("CONSOLE", "- NPC " + npc + ": arena1");
        // The linked NPC's name shows the arena, the state and the player count 0/2, with
        // section-sign colour codes.
        assertSeen(plugin, "NPC " + npc + ": §6arena1 §aLobby§7 §f0/2");
        type("join Bob", "Bob npc " + npc);
        assertSeen("Bob", "Bob joined the game. (1/");
        type("Alice /sg npc unlink", "Alice npc " + npc, "npc");
        assertSeen("Alice", "NPC " + npc + " unlinked.");
        // After unlinking, the NPC's last printed name is its own again.
        assertEquals("NPC " + npc + ": Joiner", server.seen(plugin).getLast());
        assertNoErrors();
    }

    @Test
    void bedrockPlayersGetForms() {
        restart("floodgate");
        arena("sg arena arena1 teamsize 2");
        type("join Bea bedrock", "Bea /sg join arena1", "Bea /sg team");
        assertSeen("Bea", "Form: ");
        // The most recent form line containing "Create Team" holds that button's index between
        // square brackets, and this index is sent back as the answer.
        int create = server.seen("Bea").reversed().stream().filter(line -> line.contains("Create Team")).findFirst()
                .map(line -> Integer.parseInt(line.substring(line.indexOf('[') + 1, line.indexOf(']')))).orElseThrow();
        type("Bea answer " + create, "wait 1");
        assertSeen("Bea", "Form: §aCreate Team");
        assertSeen("Bea", "Name: ____");
        // The answer fields of the form are separated by "|", here the team name Reds and then 1.
        type("Bea answer Reds|1", "wait 1");
        assertSeen("Bea", "created the team Reds");
        assertNoErrors();
    }

    @Test
    void placeholdersResolve() {
        restart("PlaceholderAPI", "MiniPlaceholders");
        arena();
        type("Alice /sg join arena1", "papi Alice %survivalgames_game% %survivalgames_alive% %survivalgames_wins% %survivalgames_nope%",
                "mini Alice <survivalgames_game> <survivalgames_state>");
        // Known placeholders resolve to the game, 1 alive and 0 wins, while the unknown
        // %survivalgames_nope% is left unchanged.
        assertSeen("PlaceholderAPI", "arena1 1 0 %survivalgames_nope%");
        assertSeen("MiniPlaceholders", "arena1 lobby");
        assertNoErrors();
    }

    @Test
    void tabIsHandedOverInGames() {
        restart("TAB");
        arena();
        type("join Bob", "Alice /sg join arena1", "Bob /sg join arena1", "sg game arena1 start --force", "wait 12", "Alice tab");
        // In a game, the prefix and suffix are empty, nametags are paused and the sidebar is
        // hidden. The regex allows decoration before Alice's name.
        assertTrue(server.seen("TAB").getLast().matches("Alice: prefix= name=.*Alice suffix= nametags=paused sidebar=hidden"),
                server.seen("TAB").getLast());
        type("Alice /sg leave", "wait 2", "Alice tab");
        // After leaving, every value goes back to null and TAB manages nametags and the sidebar
        // again.
        assertEquals("Alice: prefix=null name=null suffix=null nametags=TAB sidebar=shown", server.seen("TAB").getLast());
        assertNoErrors();
    }

    @Test
    void essentialsIsHeldOffInGames() {
        restart("Essentials");
        arena();
        type("join Bob", "Alice god on", "Alice /sg join arena1", "Bob /sg join arena1", "Alice god", "Bob /tpa Alice");
        assertSeen("Bob", "You cannot use /tpa during a game.");
        type("Alice /sg leave", "Alice god");
        // The god mode output must be exactly on, then off on joining, then on again after
        // leaving.
        assertEquals(List.of("God mode of Alice: on", "God mode of Alice: off", "God mode of Alice: on"), server.seen("Essentials"));
        assertNoErrors();
    }

    @Test
    void multiverseForgetsTemporaryWorlds() {
        // Multiverse knows both the main world and the temporary world sg_arena1_1 before the
        // restart. Afterwards only the main world is left.
        type("plugin Multiverse-Core", "mv world", "mv sg_arena1_1");
        restart("Multiverse-Core");
        type("mv");
        assertEquals("Worlds: world", server.seen("Multiverse-Core").getLast());
        assertSeen("SurvivalGames/INFO", "Removed the temporary world sg_arena1_1 from Multiverse");
        assertNoErrors();
    }

    @Test
    void discordGetsTheGamePosts() throws Exception {
        // Port 0 lets the operating system pick a free port, which is read back when the webhook
        // URL is built.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the receiver's thread while the test thread reads the list, so a
        // concurrent list is used.
        List<String> posts = new CopyOnWriteArrayList<>();
        receiver.createContext("/hook", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Status 204 with length -1 sends a response with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            posts.add(body);
        });
        receiver.start();
        try {
            config("discord.webhook-url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook");
            // Only the win event is posted, so exactly one body is expected.
            config("discord.events", List.of("win"));
            arena();
            playToWin();
            // The post arrives asynchronously, so the test polls up to 100 times 50 ms, about 5
            // seconds, until a body is there.
            for (int i = 0; i < 100 && posts.isEmpty(); i++) Thread.sleep(50);
            assertEquals(List.of("{\"content\":\"**arena1**: Alice won the game in arena1! Kills: Alice (0)\"}"), posts);
        } finally {
            // stop(1) waits at most one second for open exchanges before shutting the receiver
            // down.
            receiver.stop(1);
        }
        assertNoErrors();
    }
}
