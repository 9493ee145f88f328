/*
 * Plays short games on a generated arena, stops them so they are recorded, and then drives the
 * replay commands and control menu. Along the way it checks the saved file, playback position,
 * pause state and the viewer's inventory. recordGame() waits until the recording is listed, and
 * watch() waits until the playback for a viewer exists, because both are produced off the server
 * thread. Time is checked in ticks: 20 per second.
 */
package com.brisavel.survivalgames.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisavel.survivalgames.ServerTest;
import com.brisavel.survivalgames.SurvivalGames;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Job 44: games are recorded, listed, watched with the controls, left and deleted.
 */
class ReplayTest extends ServerTest {

    /** Plays and stops a two-player game of island; the id of its recording. */
    private String recordGame() {
        type("sg arena create island --generate", "sg game island create");
        // the game's world and, at the stop, the recording are written off the server thread
        waitFor("CONSOLE", "Game created in island.");
        type("join Alice op", "join Bob", "Alice /sg join island", "Bob /sg join island", "sg game island start", "wait 14",
                "Alice say hello all", "wait 5", "sg game island stop", "wait 1");
        // Stopping the game writes the recording off the server thread, so this waits until it is
        // listed.
        waitUntil(() -> !replays().list().isEmpty());
        List<Recording.Info> list = replays().list();
        assertEquals(1, list.size());
        return list.getFirst().id();
    }

    private Replays replays() {
        return ((SurvivalGames) server.getPlugin()).getReplays();
    }

    /** Starts watching and ticks until the recording and its world are loaded. */
    private Playback watch(String player, String id) throws InterruptedException {
        type(player + " /sg replay play " + id);
        Player viewer = server.getPlayerExact(player);
        waitUntil(() -> replays().getPlayback(viewer) != null);
        // Fails the test with a message if the playback never appeared.
        return assertNotNullAndGet(replays().getPlayback(viewer));
    }

    private static List<Material> items(Player player) {
        return Arrays.stream(player.getInventory().getContents()).filter(item -> item != null && !item.isEmpty())
                .map(ItemStack::getType).toList();
    }

    /** The slot of the open menu showing the material. */
    private static int slotOf(Player player, Material material) {
        Inventory menu = player.getOpenInventory().getTopInventory();
        // Searches the top inventory for the first slot showing the material; it throws if none
        // does, which fails the test.
        return IntStream.range(0, menu.getSize()).filter(slot -> menu.getItem(slot) != null
                && menu.getItem(slot).getType() == material).findFirst().orElseThrow();
    }

    private static Playback assertNotNullAndGet(Playback playback) {
        assertNotNull(playback, "the replay didn't start");
        return playback;
    }

    @Test
    void gameIsRecordedListedWatchedAndLeft() throws Exception {
        String id = recordGame();
        assertSeen("Alice", "The replay of this game was saved: " + id);
        type("sg replay list");
        assertSeen("CONSOLE", "- " + id + " island (Survival Games)");
        Recording recording = Recording.read(new File(dir.toFile(), "plugins/SurvivalGames/replays/" + id + Recording.EXTENSION));
        assertEquals(List.of("Alice", "Bob"), recording.getInfo().actors().stream().map(Recording.Actor::name).sorted().toList());
        assertTrue(recording.getActions().stream().anyMatch(action -> action instanceof Action.Spawn));

        // Alice holds 3 diamonds before watching. Watching replaces them with the control clock,
        // and leaving must give them back.
        type("Alice give diamond 3");
        Playback playback = watch("Alice", id);
        assertSeen("Alice", "Watching the replay island (Survival Games).");
        Player alice = server.getPlayerExact("Alice");
        assertEquals(List.of(Material.CLOCK), items(alice));
        // the control item opens the controls, whose gray dye pauses
        type("Alice hold 4", "Alice use");
        // The playback is paused, slowed, moved to 0:03 and skipped by 2 seconds to reach 0:05.
        // Deleting it while it is watched is refused.
        type("Alice click " + slotOf(alice, Material.GRAY_DYE), "wait 0.1", "Alice /sg replay speed 0.5x", "Alice /sg replay goto 0:03",
                "Alice /sg replay skip 2", "sg replay delete " + id);
        assertSeen("Alice", "Replay paused at 00:00");
        assertSeen("Alice", "Replay speed: 0.5");
        assertSeen("Alice", "Replay time: 00:03 /");
        assertSeen("Alice", "Replay time: 00:05 /");
        assertTrue(playback.isPaused());
        // 5 seconds at 20 ticks per second is 100; the playback is paused, so it stays there.
        assertEquals(100, playback.getTick());
        assertSeen("CONSOLE", "The replay " + id + " is in use.");

        type("Alice /sg replay");
        // The barrier leaves the replay, after which deletion succeeds and the list is empty.
        type("Alice click " + slotOf(alice, Material.BARRIER), "wait 0.1", "sg replay delete " + id, "sg replay list");
        assertSeen("Alice", "You left the replay.");
        assertEquals(List.of(Material.DIAMOND), items(alice));
        assertEquals(3, alice.getInventory().getItem(0).getAmount());
        assertSeen("CONSOLE", "Replay " + id + " deleted.");
        assertSeen("CONSOLE", "There are no replays.");
        assertNoErrors();
    }

    @Test
    void playbackStopsAtTheEndAndAtTheBeginningAndFollowsPlayers() throws Exception {
        String id = recordGame();
        Playback playback = watch("Alice", id);
        type("Alice /sg replay goto 0:02", "Alice /sg replay players", "Alice /sg replay follow Bob", "Alice /sg replay follow Zed");
        assertSeen("Alice", "You are following Bob.");
        assertSeen("Alice", "Zed is not in the replay right now.");
        // At speed 10 the two-second wait runs past the end, so the playback pauses at its last
        // tick.
        type("Alice /sg replay speed 10", "wait 2");
        assertTrue(playback.isPaused());
        assertEquals(playback.getLength(), playback.getTick());
        assertSeen("Alice", "The replay has ended.");
        // Pause is typed while the playback is already paused at the end, and the test expects it
        // to run back to tick 0. Here the command resumes playback, which then pauses at the
        // beginning.
        type("Alice /sg replay speed -10", "Alice /sg replay pause", "wait 2");
        assertEquals(0, playback.getTick());
        assertTrue(playback.isPaused());
        assertSeen("Alice", "The replay is at its beginning.");
        assertNoErrors();
    }

    @Test
    void commandsRefuseWhatTheyCannotDo() throws Exception {
        String id = recordGame();
        // Bob lacks sg.replay at first. An id with a path part is reported as not found like any
        // unknown id, and the console cannot watch.
        type("Bob /sg replay pause", "Alice /sg replay play nope", "Alice /sg replay play ../" + id, "sg replay play " + id);
        assertSeen("Alice", "Replay nope not found.");
        assertSeen("Alice", "Replay ../" + id + " not found.");
        assertSeen("CONSOLE", "Only players can do this.");
        ((StandInPlayer) server.getPlayerExact("Bob")).permissions().add("sg.replay");
        type("Bob /sg replay pause");
        assertSeen("Bob", "You are not watching a replay.");
        watch("Alice", id);
        type("Alice /sg replay speed 3", "Alice /sg replay goto soon");
        assertSeen("Alice", "Invalid speed 3. Speeds: -10, -5, -2, -1, 0.25, 0.5, 1, 2, 5, 10");
        assertSeen("Alice", "Invalid time soon");
        // Quitting ends Alice's playback, so the replay is no longer in use and can be deleted.
        type("quit Alice", "sg replay delete " + id);
        assertSeen("CONSOLE", "Replay " + id + " deleted.");
        assertNoErrors();
    }
}
