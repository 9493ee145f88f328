/*
 * Writes a recording with its info and actions to a file, reads it back whole or just its info,
 * and compares the two. Values far from the origin, repeated and jumping ticks, nulls and empty
 * byte arrays are included to exercise the encoding. A second test writes only a compressed header
 * and expects reading to fail with a specific message.
 */
package com.brisavel.survivalgames.replay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brisavel.survivalgames.game.GameType;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordingTest {

    @TempDir
    File dir;

    @Test
    void writeThenReadRestoresInfoAndActions() throws IOException {
        // The second actor has null fields and an empty string, so both must survive the round
        // trip unchanged.
        List<Recording.Actor> actors = List.of(
                new Recording.Actor(new UUID(1, 2), "Steve", "red", "RED", "skin", null),
                new Recording.Actor(new UUID(3, 4), "Alex", null, null, null, ""));
        // The coordinates lie millions of blocks from the origin, and one field is null.
        Recording recording = new Recording(new Recording.Info("abc", "Island", GameType.VARO, "island", 42L, 1_700_000_000_000L,
                0, "2025-01-03", "2025-01-01", 1_000_000, 64, -2_000_000, null, actors));
        // far from the origin, ticks repeating and jumping, texts repeating
        List<Action> actions = List.of(
                new Action.Spawn(0, 0, 1_000_000.5, 70, -2_000_000.25, 90, -90),
                new Action.Move(0, 1, 999_990, 64, -2_000_010, 180, 45),
                new Action.Pose(5, 1, "SNEAKING", true, false),
                new Action.Pose(6, 0, "SNEAKING", false, true),
                new Action.SetBlock(400, -5, -64, 12, "minecraft:stone", "minecraft:air"),
                new Action.SetBlock(400, 0, 300, 0, "minecraft:air", "minecraft:stone"),
                new Action.Despawn(401, 1, true),
                new Action.Message(402, "{\"text\":\"hi\"}"),
                new Action.PropRemove(403, 70_000),
                new Action.Clock(100_000, 123_456_789L));
        recording.getActions().addAll(actions);
        // Two equip actions carry an item array and an empty one; they are checked separately
        // after reading.
        recording.getActions().add(new Action.Equip(100_001, 0, 2, new byte[] {7, 8, 9}));
        recording.getActions().add(new Action.Equip(100_001, 0, 3, new byte[0]));
        recording.getActions().add(new Action.PropSpawn(100_002, 1, new byte[0], 1_000_001, 64, -2_000_000));
        recording.setTicks(100_002);
        recording.setWinner("Steve");
        // The file lies in a replays subfolder of the temporary directory, so writing has to
        // create that folder.
        File file = new File(dir, "replays/abc" + Recording.EXTENSION);
        recording.write(file);

        Recording read = Recording.read(file);
        assertEquals(recording.getInfo(), read.getInfo());
        // readInfo must give the same info without the actions.
        assertEquals(recording.getInfo(), Recording.readInfo(file));
        assertEquals(actions, read.getActions().subList(0, actions.size()));
        Action.Equip equip = (Action.Equip) read.getActions().get(actions.size());
        // The item is swapped for null on both sides, so equality does not depend on the array
        // instance; its bytes are then compared with assertArrayEquals.
        assertEquals(new Action.Equip(100_001, 0, 2, null), new Action.Equip(equip.tick(), equip.actor(), equip.slot(), null));
        assertArrayEquals(new byte[] {7, 8, 9}, equip.item());
        // an emptied slot reads back as null, an empty prop item as an empty array
        assertEquals(new Action.Equip(100_001, 0, 3, null), read.getActions().get(actions.size() + 1));
        Action.PropSpawn prop = (Action.PropSpawn) read.getActions().get(actions.size() + 2);
        // The x coordinate reads back as the double 1_000_001.0.
        assertEquals(List.of(100_002, 1, 0, 1_000_001.0), List.of(prop.tick(), prop.prop(), prop.item().length, prop.x()));
    }

    @Test
    void foreignOrNewerFilesAreRejected() throws IOException {
        assertEquals("not a recording of SurvivalGames", readError(0x1F8B0800, 1));
        // The second header passes the magic check but is refused for its version, 2.
        assertEquals("unknown version 2 (a newer SurvivalGames?)", readError(0x534752_31, 2));
    }

    private String readError(int magic, int version) throws IOException {
        File file = new File(dir, "other.sgr");
        // Writes a compressed header of a magic int, a version byte and an id. It stays open only
        // inside the try block, so the file is complete before Recording.read opens it.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file.toPath())))) {
            out.writeInt(magic);
            out.writeByte(version);
            out.writeUTF("abc");
        }
        return assertThrows(IOException.class, () -> Recording.read(file)).getMessage();
    }
}
