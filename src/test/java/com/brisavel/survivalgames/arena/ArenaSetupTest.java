/*
 * Drives arena, lobby and map setup through console and player commands on the test server,
 * checking the messages and the files written under the plugin folder. Arenas are created from
 * worlds made with "world sg:...", which become maps. An op then edits them in place, and saving
 * returns the op to the overworld. Tests cover the full life cycle of an arena and the rules that
 * refuse bad names, out-of-range numbers, edits to arenas in use and a second edit at once. The
 * map trim test writes a region file by hand, using RegionFile and a raw chunk built in
 * unfinishedChunk.
 */
package com.brisavel.survivalgames.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisavel.survivalgames.ServerTest;
import com.brisavel.survivalgames.SurvivalGames;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2, 3 and 4: arena setup, lobby setup and maps, typed at the console and by an op in the edit worlds.
 */
class ArenaSetupTest extends ServerTest {

    /**
     * Plugin data folder: maps, backups and arenas.yml live here.
     */
    private Path plugin() {
        return dir.resolve("plugins/SurvivalGames");
    }

    /**
     * Reaches the live ArenaManager to check state that messages don't show.
     */
    private ArenaManager arenas() {
        return ((SurvivalGames) server.getPlugin()).getArenaManager();
    }

    @Test
    void arenaIsCreatedEditedPlayedAndDeleted() throws Exception {
        // Alice places a stone and adds two spawns inside the edit world, then saves. The console
        // then sets the limits, border and display name.
        type("world sg:isle", "sg arena create isle", "join Alice op", "Alice /sg arena isle edit",
                "Alice place STONE 2 64 2", "Alice /sg arena isle spawn add", "Alice move 4 64 0", "Alice /sg arena isle spawn add",
                "Alice /sg arena isle lobby", "Alice /sg arena isle center", "Alice /sg arena save",
                "sg arena isle players 2 2", "sg arena isle border 100", "sg arena isle displayname Isle of Test", "sg arena isle info");
        assertSeen("Alice", "Spawn #2 added to isle.");
        assertSeen("Alice", "Arena isle saved.");
        // Saving an edit sends the editor back to the overworld.
        assertEquals("overworld", server.getPlayerExact("Alice").getWorld().getName());
        // The placed block must reach the map copy, showing that saving writes the edit world back
        // to the map.
        assertTrue(Files.readString(plugin().resolve("maps/isle/standin-world.txt")).contains("block 2 64 2 minecraft:stone"));
        for (String line : new String[]{"Arena Isle of Test", "Players: 2-2", "Spawns: 2", "Border: 100"}) assertSeen("CONSOLE", line);
        type("sg arena isle creategame");
        waitFor("CONSOLE", "Game created in isle.");
        // Listing runs before the game is removed, so the arena shows its game in Lobby state;
        // deletion is then confirmed.
        type("sg arena list", "sg arena isle removegame", "sg arena isle delete --confirm");
        assertSeen("CONSOLE", "- isle (Survival Games) Lobby");
        assertSeen("CONSOLE", "Arena isle deleted.");
        // Deletion must remove the arena from the saved file, not only from memory.
        assertFalse(Files.readString(plugin().resolve("arenas.yml")).contains("isle"));
        assertNoErrors();
    }

    @Test
    void lobbyIsSetEditedAndRemoved() {
        // Importing hub as the lobby world makes it a map, which the lobby edit then changes.
        type("world sg:hub", "sg lobby setworld hub", "join Alice op", "Alice /sg lobby edit", "Alice move 5 70 5",
                "Alice /sg lobby setspawn", "Alice /sg lobby save", "world sg:isle", "sg arena create isle", "sg arena isle info");
        assertSeen("CONSOLE", "World hub imported as map hub.");
        assertSeen("Alice", "Lobby spawn set to 5 70 5.");
        assertSeen("Alice", "Lobby saved.");
        assertSeen("CONSOLE", "Lobby: hub");
        assertTrue(Files.isDirectory(plugin().resolve("maps/hub")));
        // Stored spawn X of 5 matches the "move 5 70 5" position.
        assertEquals(5, arenas().getLobby().getSpawn(server.getWorlds().getFirst()).getX());
        type("sg lobby remove", "sg map list");
        assertSeen("CONSOLE", "Lobby world removed.");
        // After the lobby is removed, its map stays on disk but is listed as unused.
        assertSeen("CONSOLE", "- hub (0 MB): unused");
        assertNoErrors();
    }

    @Test
    void mapIsListedAnalysedAndTrimmed() throws Exception {
        type("world sg:isle", "sg arena create isle");
        // The map copy's region folder is written directly, so the trimmer reads a file whose
        // contents the test controls.
        File region = plugin().resolve("maps/isle/region/r.0.0.mca").toFile();
        Files.createDirectories(region.toPath().getParent());
        // chunk 0 is not fully generated, chunk 1 is kept (its data is unreadable)
        RegionFile.write(region, Map.of(0, unfinishedChunk(), 1, new RegionFile.Chunk(new byte[]{2, 1, 2, 3}, 0)));
        type("sg map list", "sg map trim isle");
        assertSeen("CONSOLE", "- isle (0 MB): arenas isle");
        // The unfinished chunk is counted among the removable ones; analysis alone changes
        // nothing, as the next check shows.
        waitFor("CONSOLE", "2 chunks): 1 empty and 0 unused chunks can be removed");
        assertEquals(2, RegionFile.read(region).size());
        type("sg map trim isle --confirm");
        waitFor("CONSOLE", "Trimmed isle: 1 chunks removed");
        // Only the unreadable chunk 1 survives the trim, since the trimmer keeps what it cannot
        // read.
        assertEquals(Set.of(1), RegionFile.read(region).keySet());
        // A confirmed trim leaves one backup of the map.
        assertEquals(1, plugin().resolve("backups/maps").toFile().list().length);
        assertNoErrors();
    }

    @Test
    void createChecksNameTypeAndSource() throws Exception {
        // Errors run in order: a hyphen in the name, a missing map, a missing world, an unknown
        // type. After the world exists, ISLE clashes with isle, so names are compared ignoring
        // case. Copying into a taken map name is refused, twin reuses map isle, and wild gets a
        // generated world.
        type("sg arena create bad-name", "sg arena create isle", "sg arena create isle --world nope", "sg arena create isle --type nope",
                "world sg:isle", "sg arena create isle", "sg arena create ISLE", "sg arena create copy --world isle --map isle",
                "sg arena create twin --map isle", "sg arena create wild --type uhc", "sg arena wild info", "sg map list");
        for (String line : new String[]{"may only contain letters, digits and _", "Map isle not found.", "World nope not found.",
                "Unknown game type nope. Types: survival-games, varo, uhc, duels", "Arena isle created as Survival Games.",
                "An arena named ISLE already exists.", "A map named isle already exists.", "Arena twin created",
                "Arena wild created as UHC.", "World: generated", "- isle (0 MB): arenas isle, twin"}) {
            assertSeen("CONSOLE", line);
        }
        // Only one map folder exists: twin shares isle's map and the refused copy wrote none.
        assertEquals(Set.of("isle"), Set.of(plugin().resolve("maps").toFile().list()));
        assertFalse(Files.exists(plugin().resolve("maps/copy")));
        assertTrue(Files.readString(plugin().resolve("arenas.yml")).contains("map: isle"));
    }

    /**
     * Spawns are snapped to block centres and right angles. Position 3.7, 64, -2.2 with yaw 100
     * and pitch 30 becomes 3.5, 64, -2.5 with yaw 90 and pitch 0: floor(3.7)+0.5, floor(-2.2)+0.5,
     * yaw to the nearest 90, pitch levelled.
     */
    @Test
    void spawnsAreCenteredSnappedAndNumberedFromOne() {
        type("world sg:isle", "sg arena create isle", "join Alice op", "Alice /sg arena isle spawn add", "Alice /sg arena isle edit");
        // Adding a spawn before entering the edit world is refused.
        assertSeen("Alice", "You must be in the world of isle.");
        Player alice = server.getPlayerExact("Alice");
        alice.teleport(new Location(alice.getWorld(), 3.7, 64, -2.2, 100, 30));
        // Three spawns are added; removing #2 renumbers the rest, so #3 no longer exists and the
        // old #3 at 20 64 0 becomes #2. #0 is refused because numbering starts at one.
        type("Alice /sg arena isle spawn add", "Alice move 10 64 0", "Alice /sg arena isle spawn add", "Alice move 20 64 0",
                "Alice /sg arena isle spawn add", "sg arena isle spawn remove 2", "sg arena isle spawn remove 3",
                "sg arena isle spawn remove 0", "sg arena isle spawn list", "Alice /sg arena isle spawn tp 2");
        Location first = arenas().get("isle").getSpawns(alice.getWorld()).getFirst();
        assertEquals(new Location(alice.getWorld(), 3.5, 64, -2.5, 90, 0), first);
        assertSeen("Alice", "Spawn #3 added to isle.");
        assertSeen("CONSOLE", "Spawn #3 does not exist in isle.");
        assertSeen("CONSOLE", "Spawn #0 does not exist in isle.");
        assertSeen("CONSOLE", "#2: 20 64 0");
        // Teleporting to spawn #2 lands on the block centre, X 20.5.
        assertEquals(20.5, alice.getLocation().getX());
        // Clear without --confirm only warns; the spawns go only with the confirmed clear.
        type("sg arena isle spawn clear", "sg arena isle spawn list", "sg arena isle spawn clear --confirm", "sg arena isle spawn list");
        assertSeen("CONSOLE", "This removes all spawns of isle.");
        assertSeen("CONSOLE", "isle has no spawns.");
        assertEquals(0, arenas().get("isle").getSpawnCount());
    }

    /**
     * Minimum above maximum and zero are refused. With two spawns, a maximum of 8 is warned about
     * and, as info shows, capped at 2.
     */
    @Test
    void playerCountsKeepMinBelowMaxAndMaxBelowSpawns() {
        type("world sg:isle", "sg arena create isle", "sg arena isle players 5 2", "sg arena isle players 0 8", "join Alice op",
                "Alice /sg arena isle edit", "Alice /sg arena isle spawn add", "Alice /sg arena isle spawn add",
                "sg arena isle players 2 8", "sg arena isle info");
        assertSeen("CONSOLE", "The maximum must not be lower than the minimum.");
        assertSeen("CONSOLE", "'0' is not a valid number in the range 1 to 1000");
        assertSeen("CONSOLE", "only 2 spawns for up to 8 players");
        assertSeen("CONSOLE", "Players: 2-2, team size 1");
        // Team size 0 is out of its range of 1 to 100, while border 0 is accepted and removes the
        // border.
        type("sg arena isle players 3 3", "sg arena isle teamsize 0", "sg arena isle border 0", "sg arena isle info");
        assertSeen("CONSOLE", "only 2 spawns for up to 3 players");
        assertSeen("CONSOLE", "'0' is not a valid number in the range 1 to 100");
        assertSeen("CONSOLE", "Border removed.");
        assertSeen("CONSOLE", "Border: 0");
    }

    /**
     * While Bob is in the game, retyping and deleting are refused as "in use", a second game is
     * refused, and a prepared edit needs the game stopped.
     */
    @Test
    void arenaInUseIsNotEditedRetypedOrDeleted() throws Exception {
        type("world sg:isle", "sg arena create isle", "sg arena isle creategame");
        waitFor("CONSOLE", "Game created in isle.");
        type("join Alice op", "join Bob", "Bob /sg join isle", "sg arena isle type uhc", "sg arena isle delete --confirm",
                "sg arena isle creategame", "Alice /sg arena isle edit --prepare");
        assertSeen("CONSOLE", "The arena isle is in use.");
        assertSeen("CONSOLE", "The arena isle already has a game.");
        assertSeen("Alice", "The game of isle is running. Stop it first.");
        // After Bob leaves, a plain edit is refused because a game exists, while --prepare removes
        // the game. The delete that follows is still refused, which makes three "in use" lines in
        // all.
        type("Bob /sg leave", "Alice /sg arena isle edit", "Alice /sg arena isle edit --prepare", "sg arena isle delete --confirm");
        assertSeen("Alice", "The arena isle has a game.");
        assertSeen("Alice", "The game of isle was removed for the edit");
        assertEquals(3, server.seen("CONSOLE").stream().filter(line -> line.contains("The arena isle is in use.")).count());
        type("Alice /sg arena save");
        // Saving the prepared edit creates the removed game again.
        waitFor("Alice", "Game created in isle.");
        // With no game, retyping works, and delete without --confirm only warns.
        type("sg arena isle removegame", "sg arena isle type uhc", "sg arena isle delete", "sg arena isle delete --confirm");
        assertSeen("CONSOLE", "Game type set to UHC.");
        assertSeen("CONSOLE", "This deletes the arena isle for good.");
        assertSeen("CONSOLE", "Arena isle deleted.");
        assertTrue(arenas().getArenas().isEmpty());
    }

    /**
     * Each sender holds one edit at a time, and a map or lobby under edit can't be trimmed,
     * changed or removed.
     */
    @Test
    void editorsHoldOneEditAtATime() {
        // Arena other shares map isle. Alice's edits are tried in an order that hits each refusal:
        // saving with nothing open, the lobby edit and spawn with no lobby, then a second arena
        // while isle is open.
        type("world sg:isle", "sg arena create isle", "sg arena create other --map isle", "join Alice op", "Alice /sg arena save",
                "Alice /sg lobby edit", "Alice /sg lobby setspawn", "Alice /sg arena isle edit", "Alice /sg arena other edit",
                "Alice /sg lobby edit", "sg map trim isle", "sg map trim nope", "Alice /sg arena save");
        for (String line : new String[]{"You are not editing an arena.", "There is no lobby world.", "You must be in the lobby world.",
                "You are already editing the arena isle."}) {
            assertSeen("Alice", line);
        }
        assertSeen("CONSOLE", "The map isle is being edited.");
        assertSeen("CONSOLE", "Map nope not found.");
        // Once hub is the lobby and Alice edits it, setting the lobby world and removing it are
        // both refused, which gives two "being edited" lines.
        type("sg lobby setworld nope", "world sg:hub", "sg lobby setworld hub", "Alice /sg lobby edit", "sg lobby setworld isle",
                "sg lobby remove", "Alice /sg arena isle edit");
        assertEquals(2, server.seen("CONSOLE").stream().filter(line -> line.contains("The lobby is being edited.")).count());
        assertSeen("Alice", "You are already editing the lobby.");
        assertSeen("CONSOLE", "No map or world named nope.");
    }

    /** An uncompressed chunk {Status: "minecraft:noise", sections: []}. */
    private static RegionFile.Chunk unfinishedChunk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Compression byte 3 marks the chunk as stored uncompressed.
        out.writeByte(3);
        // NBT root compound tag with an empty name.
        out.writeByte(10);
        out.writeUTF("");
        // String tag "Status" with value "minecraft:noise", a stage before a chunk is fully
        // generated.
        out.writeByte(8);
        out.writeUTF("Status");
        out.writeUTF("minecraft:noise");
        // List tag "sections" of element type 0 and length 0, so it holds no sections.
        out.writeByte(9);
        out.writeUTF("sections");
        out.writeByte(0);
        out.writeInt(0);
        // End tag closing the root compound; the chunk timestamp below is 0.
        out.writeByte(0);
        return new RegionFile.Chunk(bytes.toByteArray(), 0);
    }
}
