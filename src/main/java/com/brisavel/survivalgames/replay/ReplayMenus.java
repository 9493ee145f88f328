/*
 * Builds the chest menus for replays: a list of the replays a player may watch, the controls of a
 * running playback, and submenus of its present players and its deaths. Every button that acts on
 * a playback first checks that the clicking player still watches that same playback, because a
 * menu can stay open after the player has left or switched replays. The control buttons reopen the
 * controls after acting, so the title and labels show the new state. The player and death submenus
 * lead back to the controls.
 */
package com.brisavel.survivalgames.replay;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.commands.CommandSurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.game.Menus;
import com.brisavel.survivalgames.lib.Menu;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * The menus for watching replays, built on {@link Menu}.
 */
public final class ReplayMenus {

  /**
   * Caps the entries per menu: the replay list stops after 54 watchable replays, and the death
   * list shows at most 53.
   */
  private static final int MAX_ENTRIES = 54;
  /**
   * Used both as the number in the skip labels and, signed, as the skip amount: -10 seconds back,
   * +10 seconds forward.
   */
  public static final int SKIP_SECONDS = 10;

  private ReplayMenus() {
  }

  private static Replays replays() {
    return SurvivalGames.getInstance().getReplays();
  }

  /** The list of watchable replays; clicking one starts watching it. */
  public static void openList(Player player) {
    var menu = new Menu(I.i18n(LangText.GUI_REPLAYS));
    // Counts only the replays that pass canWatch, so hidden replays neither use up the cap nor
    // stop the empty message.
    var count = 0;
    for (var info : replays().list()) {
      if (!replays().canWatch(player, info)) {
        continue;
      }
      // Pre-increment: the 55th watchable replay makes count 55 and ends the loop, leaving 54
      // buttons.
      if (++count > MAX_ENTRIES) {
        break;
      }
      var lore = new ArrayList<>(I.itemLines(LangText.GUI_REPLAYS_LORE,
          CommandSurvivalGames.formatDate(info.start()), Game.formatTime(info.seconds()),
          info.actors().size()));
      if (info.winner() != null) {
        lore.addAll(I.itemLines(LangText.GUI_REPLAYS_WINNER, info.winner()));
      }
      lore.addAll(I.itemLines(LangText.GUI_REPLAYS_CLICK));
      // VARO replays get a clock; every other type uses its own icon.
      var icon = ItemStack.of(info.type() == GameType.VARO ? Material.CLOCK : info.type().getIcon());
      menu.button(icon, Replays.describe(info).colorIfAbsent(NamedTextColor.AQUA), lore, (p) -> replays().watch(p, info.id()));
    }
    // With nothing watchable, the player gets a chat message and no menu opens.
    if (count == 0) {
      player.sendMessage(I.prefixed(player, LangText.REPLAY_LIST_EMPTY));
      return;
    }
    menu.back(Menus::openMain);
    menu.show(player);
  }

  /** The controls for a playback: play/pause, speed, back/forward, the player and death lists, and leaving. */
  public static void openControls(Player player, Playback playback) {
    // The length is in ticks and divided by 20 for seconds; for example, 2400 ticks shows as the
    // time for 120 seconds.
    var menu = new Menu(I.i18n(LangText.GUI_REPLAY, playback.getTimeText(), Game.formatTime(playback.getLength() / 20)));

    control(menu, playback, Material.ARROW, I.i18n(LangText.GUI_REPLAY_BACK, SKIP_SECONDS), (p) -> ReplayControls.skip(p, playback, -SKIP_SECONDS));
    // One button toggles pause: while paused it shows a lime dye labelled play, and while running
    // a gray dye labelled pause.
    control(menu, playback, playback.isPaused() ? Material.LIME_DYE : Material.GRAY_DYE,
        I.i18n(playback.isPaused() ? LangText.GUI_REPLAY_PLAY : LangText.GUI_REPLAY_PAUSE), (p) -> ReplayControls.pause(p, playback));
    control(menu, playback, Material.SPECTRAL_ARROW, I.i18n(LangText.GUI_REPLAY_FORWARD, SKIP_SECONDS), (p) -> ReplayControls.skip(p, playback, SKIP_SECONDS));
    // The label's speed is computed when the menu is built and computed again at click time;
    // because control reopens the menu after each click, the two normally match.
    control(menu, playback, Material.SOUL_SAND, I.i18n(LangText.GUI_REPLAY_SLOWER, Playback.formatSpeed(playback.getNextSpeed(false))),
        (p) -> ReplayControls.speed(p, playback, playback.getNextSpeed(false)));
    control(menu, playback, Material.SUGAR, I.i18n(LangText.GUI_REPLAY_FASTER, Playback.formatSpeed(playback.getNextSpeed(true))),
        (p) -> ReplayControls.speed(p, playback, playback.getNextSpeed(true)));

    // These buttons go through menu.button rather than control, so they do not reopen the controls
    // after acting.
    menu.button(ItemStack.of(Material.SKELETON_SKULL), I.i18n(LangText.GUI_REPLAY_EVENTS_OPEN), List.of(), (p) -> {
      if (replays().getPlayback(p) == playback) {
        openEvents(p, playback);
      }
    });
    menu.button(ItemStack.of(Material.PLAYER_HEAD), I.i18n(LangText.GUI_REPLAY_PLAYERS_OPEN), List.of(), (p) -> {
      if (replays().getPlayback(p) == playback) {
        openPlayers(p, playback);
      }
    });
    menu.button(ItemStack.of(Material.BARRIER), I.i18n(LangText.GUI_REPLAY_LEAVE), List.of(), (p) -> {
      // The leave message is sent only when leave reports success.
      if ((replays().getPlayback(p) == playback) && replays().leave(p)) {
        p.sendMessage(I.prefixed(p, LangText.REPLAY_LEFT));
      }
    });
    menu.show(player);
  }

  /** A control button which applies its action only while the playback is still watched, then reopens the controls to show the new state. */
  private static void control(Menu menu, Playback playback, Material icon, Component name, Consumer<Player> action) {
    menu.button(ItemStack.of(icon), name, List.of(), (p) -> {
      // A stale click from a playback the player no longer watches does nothing, not even
      // reopening the menu.
      if (replays().getPlayback(p) != playback) {
        return;
      }
      action.accept(p);
      openControls(p, playback);
    });
  }

  /** The players taking part; clicking one follows them. */
  public static void openPlayers(Player player, Playback playback) {
    var present = playback.getPresent();
    if (present.isEmpty()) {
      player.sendMessage(I.prefixed(player, LangText.REPLAY_NO_PLAYERS));
      return;
    }
    var menu = new Menu(I.i18n(LangText.GUI_REPLAY_PLAYERS));
    for (var actor : present) {
      // The actor's color name is looked up among the named colors; a missing or unknown name
      // gives null, so the team line falls back to gray and the name to white.
      var color = (actor.color() == null) ? null : NamedTextColor.NAMES.value(actor.color());
      var lore = new ArrayList<Component>();
      if (actor.team() != null) {
        lore.add(Component.text(actor.team(), (color == null) ? NamedTextColor.GRAY : color));
      }
      lore.add(I.i18n(LangText.GUI_REPLAY_FOLLOW_CLICK));
      menu.button(head(actor), Component.text(actor.name(), (color == null) ? NamedTextColor.WHITE : color), lore, (p) -> {
        if (replays().getPlayback(p) == playback) {
          ReplayControls.follow(p, playback, actor.name());
        }
      });
    }
    menu.back((p) -> {
      if (replays().getPlayback(p) == playback) {
        openControls(p, playback);
      }
    });
    menu.show(player);
  }

  /** The deaths of the playback; clicking one watches it. */
  public static void openEvents(Player player, Playback playback) {
    var events = playback.getEvents();
    if (events.isEmpty()) {
      player.sendMessage(I.prefixed(player, LangText.REPLAY_NO_EVENTS));
      return;
    }
    var menu = new Menu(I.i18n(LangText.GUI_REPLAY_EVENTS));
    // Only the first 53 deaths are listed; for example, 60 deaths show entries 0 to 52.
    for (var event : events.subList(0, Math.min(events.size(), MAX_ENTRIES - 1))) {
      var actor = event.actor();
      var color = (actor.color() == null) ? null : NamedTextColor.NAMES.value(actor.color());
      // Event ticks become seconds by dividing by 20, the same as the playback length.
      var lore = new ArrayList<>(I.itemLines(LangText.GUI_REPLAY_EVENT_TIME, Game.formatTime(event.tick() / 20)));
      if (event.message() != null) {
        lore.add(event.message().colorIfAbsent(NamedTextColor.GRAY));
      }
      lore.addAll(I.itemLines(LangText.GUI_REPLAY_EVENT_CLICK));
      menu.button(head(actor), I.i18n(LangText.GUI_REPLAY_EVENT_DEATH, Component.text(actor.name(), (color == null) ? NamedTextColor.WHITE : color)), lore, (p) -> {
        if (replays().getPlayback(p) == playback) {
          ReplayControls.watch(p, playback, event);
        }
      });
    }
    menu.back((p) -> {
      if (replays().getPlayback(p) == playback) {
        openControls(p, playback);
      }
    });
    menu.show(player);
  }

  /**
   * Gives a plain player head when the actor has no skin, or when building the profile or meta
   * throws; otherwise it gives a head carrying the recorded texture and signature.
   */
  private static ItemStack head(Recording.Actor actor) {
    var head = ItemStack.of(Material.PLAYER_HEAD);
    if (actor.skin() == null) {
      return head;
    }
    try {
      if (head.getItemMeta() instanceof SkullMeta meta) {
        var profile = Bukkit.createProfile(actor.uuid(), actor.name());
        profile.setProperty(new ProfileProperty("textures", actor.skin(), actor.signature()));
        meta.setPlayerProfile(profile);
        head.setItemMeta(meta);
      }
    } catch (RuntimeException ignored) {
    }
    return head;
  }

}
