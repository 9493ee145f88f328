package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.game.VaroGame;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.title.Title;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * The fallen module tracks every eliminated participant, optionally plays a cannon sound
 * on each elimination and reveals the fallen in fixed intervals of the running match:
 * an announcement and a title on the screen of all members.
 */
public class Fallen extends GameModule {

    public static final String MODULE = "fallen";

    public Fallen(SurvivalGames plugin) {
        super(plugin, MODULE);
    }

    /** Records every eliminated participant and plays a short alert. */
    @Override
    public void onEliminated(Game game, Participant participant) {
        if (!isUsed(game)) {
            return;
        }
        // Fallen participants collect until the next reveal, and showFallen clears the list.
        game.getFallen().add(participant.getUuid());
        game.changed();
        if (!config().getBoolean("cannon", true)) {
            return;
        }
        for (GamePlayer member : game.getMembers()) {
            Player player = member.getPlayer();
            // The sound is played 30 blocks above each member so it sounds distant, like a cannon.
            player.playSound(player.getLocation().add(0, 30, 0), Sound.ENTITY_GENERIC_EXPLODE, 0.6f, 0.5f);
        }
    }

    /** Reveals the fallen in fixed intervals of the running match. */
    @Override
    public void tick(Game game) {
        int minutes = config().getInt("minutes", 5);
        // Varo games skip timed reveals. A minutes setting of 0 or below turns them off.
        if (!isUsed(game) || game instanceof VaroGame || minutes <= 0 || game.getState() != GameState.RUNNING) {
            return;
        }
        int seconds = game.getRunningSeconds();
        // Reveals at each whole multiple of the interval, e.g. minutes 5 means seconds 300, 600
        // and so on. Second 0 is skipped, and the check only fires if tick sees that exact second.
        if (seconds > 0 && seconds % (minutes * 60) == 0) {
            showFallen(game);
        }
    }

    /** Announces all fallen since the last reveal and shows a title to the members. */
    public void showFallen(Game game) {
        if (!isUsed(game)) {
            return;
        }
        // The list is copied before clearing so that adding to it later does not change this
        // reveal.
        List<UUID> fallen = new ArrayList<>(game.getFallen());
        game.getFallen().clear();
        if (fallen.isEmpty()) {
            game.announce(LangText.FALLEN_NONE);
            return;
        }
        List<Component> names = new ArrayList<>();
        for (UUID uuid : fallen) {
            GameTeam team = game.getTeam(uuid);
            // Team names are shown only in team arenas and only while the player is still mapped
            // to a team.
            names.add(game.getArena().getTeamSize() > 1 && team != null
                    ? I.i18n(LangText.FALLEN_ENTRY_TEAM, game.getName(uuid), team.getDisplayName())
                    : I.i18n(LangText.FALLEN_ENTRY, game.getName(uuid)));
        }
        game.announce(LangText.FALLEN, fallen.size(), Component.join(JoinConfiguration.commas(true), names));

        Title title = Title.title(I.i18n(LangText.FALLEN_TITLE, fallen.size()), Component.empty(), Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofMillis(500)));
        for (GamePlayer member : game.getMembers()) {
            member.getPlayer().showTitle(title);
        }
    }

}
