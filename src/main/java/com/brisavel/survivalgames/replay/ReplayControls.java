/*
 * Turns replay commands and menu choices into calls on a Playback and tells the player the outcome
 * through language texts. Times are converted from seconds to ticks at 20 per second before
 * seeking. refresh reopens the controls for viewers with a chest inventory open. fly takes a
 * viewer who was spectating an actor back to flight and gives them the clock that opens the
 * controls.
 */
package com.brisavel.survivalgames.replay;

import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.lib.Items;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

/**
 * What the replay commands and menus do to a playback.
 */
public final class ReplayControls {

    /** The hotbar slot of the control item. */
    private static final int CONTROL_SLOT = 4;

    private ReplayControls() {
    }

    public static void pause(Player player, Playback playback) {
        // Toggles, so the same call pauses and resumes, and the message reflects the state after
        // the change.
        playback.setPaused(!playback.isPaused());
        player.sendMessage(I.prefixed(player, playback.isPaused() ? LangText.REPLAY_PAUSED : LangText.REPLAY_RESUMED,
                playback.getTimeText()));
    }

    public static void speed(Player player, Playback playback, double speed) {
        playback.setSpeed(speed);
        player.sendMessage(I.prefixed(player, LangText.REPLAY_SPEED, Playback.formatSpeed(speed)));
    }

    public static void skip(Player player, Playback playback, int seconds) {
        // Relative to the current tick: at tick 600, skipping -10 seconds seeks to tick 400.
        jumpTo(player, playback, playback.getTick() + seconds * 20);
    }

    public static void jump(Player player, Playback playback, int second) {
        // Absolute: second 90 seeks to tick 1800.
        jumpTo(player, playback, second * 20);
    }

    private static void jumpTo(Player player, Playback playback, int tick) {
        playback.seek(tick);
        // Reports the time after the seek together with the total length in whole seconds.
        player.sendMessage(I.prefixed(player, LangText.REPLAY_TIME, playback.getTimeText(),
                Game.formatTime(playback.getLength() / 20)));
    }

    public static void follow(Player player, Playback playback, String name) {
        if (playback.follow(player, name)) {
            player.sendMessage(I.prefixed(player, LangText.REPLAY_FOLLOWING, name));
        } else {
            player.sendMessage(I.prefixed(player, LangText.REPLAY_PLAYER_NOT_FOUND, name));
        }
    }

    static void watch(Player player, Playback playback, Playback.Event event) {
        playback.watch(player, event);
        player.sendMessage(I.prefixed(player, LangText.REPLAY_EVENT_WATCHED, event.actor().name(),
                Game.formatTime(event.tick() / 20)));
    }

    /** Shows a state the playback changed by itself to the viewers who have the controls open. */
    static void refresh(Playback playback) {
        // Loops over a copy so the viewer list can change while menus are reopened; an open
        // chest-type inventory is taken to mean the controls are showing.
        for (Player viewer : List.copyOf(playback.getViewers())) {
            if (viewer.getOpenInventory().getType() == InventoryType.CHEST) ReplayMenus.openControls(viewer, playback);
        }
    }

    /** Back to free flight with the control item, after spectating an actor. */
    static void fly(Player player, Playback playback) {
        // The spectator target is cleared while the player is still a spectator, so they stop
        // following the actor before switching to adventure mode.
        if (player.getGameMode() == GameMode.SPECTATOR) player.setSpectatorTarget(null);
        player.setGameMode(GameMode.ADVENTURE);
        player.setAllowFlight(true);
        player.setFlying(true);
        // The clock in slot 4 carries the CONTROL_ITEM tag, which Replays.onInteract looks for to
        // open the controls.
        player.getInventory().setItem(CONTROL_SLOT, Items.create(Material.CLOCK, Replays.describe(playback.getInfo()),
                I.itemLines(LangText.ITEM_REPLAY_LORE), Replays.CONTROL_ITEM));
    }
}
