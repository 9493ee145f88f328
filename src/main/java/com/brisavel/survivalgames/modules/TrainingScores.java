/*
 * Gives each living participant a score from 1 to 12 based on their rating for the game type, then
 * announces the scores. score maps a rating to a base score around 6, adds a random offset and
 * clamps the result. announce first stores every score on its participant, then builds one sorted,
 * colour-coded broadcast, then sends each player their own number.
 */
package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * Gives every living participant a score out of 12, derived from their rating.
 */
public class TrainingScores extends GameModule {

    public static final String MODULE = "training-score";

    public TrainingScores(SurvivalGames plugin) {
        super(plugin, MODULE);
    }

    /** The score for a rating: a rating of 1000 maps to 6, clamped to 1..12 after a random offset. */
    public int score(int rating) {
        // The divisor is kept at 1 or more so that a zero or negative config value cannot cause
        // division by zero.
        int rating1000 = Math.max(1, config().getInt("points-per-score", 50));
        // With the default step of 50, a rating of 1120 gives 120 / 50 = 2.4, which rounds to 2,
        // for a base of 8.
        int base = 6 + Math.round((float) (rating - 1000) / rating1000);

        int maxRandom = Math.max(0, config().getInt("random", 1));
        // With the default random of 1, the offset is -1, 0 or 1, so a base of 8 ends between 7
        // and 9.
        int random = maxRandom == 0 ? 0 : ThreadLocalRandom.current().nextInt(-maxRandom, maxRandom + 1);
        // Clamping catches extremes: a rating of 700 gives base 0, which ends at 1 for any offset
        // up to 1.
        return Math.clamp(base + random, 1, 12);
    }

    /**
     * Computes every living participant's score, broadcasts them all, and
     * sends each one their own number.
     */
    public void announce(Game game) {
        if (!isEnabled(game)) return;

        List<Participant> observers = game.getParticipants().stream().filter(Participant::isAlive).toList();
        for (Participant observer : observers) {
            // Scores must be stored before the sort below, because the sort and the entries read
            // getScore.
            observer.setScore(score(plugin.getStats().getRating(observer.getUuid(), game.getType())));
        }

        List<Component> entries = observers.stream().sorted(
                        Comparator.comparingInt(Participant::getScore).reversed().thenComparing(Participant::getName))
                .map(observer -> I.i18n(LangText.TRAINING_SCORE_ENTRY, observer.getName(),
                        Component.text(observer.getScore(), color(observer.getScore()))))
                .toList();
        game.broadcast(LangText.TRAINING_SCORES, Component.join(JoinConfiguration.commas(true), entries));

        for (Participant observer : observers) {
            Player player = observer.getPlayer();
            // A participant whose getPlayer returns null gets no personal line.
            if (player == null) continue;
            player.sendMessage(game.prefixed(LangText.TRAINING_SCORE_OWN,
                    Component.text(observer.getScore(), color(observer.getScore()))));
        }
    }

    private static NamedTextColor color(int score) {
        // The bands are 10 to 12 gold, 7 to 9 green, 4 to 6 yellow and 1 to 3 red.
        if (score >= 10) return NamedTextColor.GOLD;
        if (score >= 7) return NamedTextColor.GREEN;
        if (score >= 4) return NamedTextColor.YELLOW;
        return NamedTextColor.RED;
    }

}
