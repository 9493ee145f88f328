package com.brisavel.survivalgames.stats;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Elo-style rating deltas after a game.
 */
public final class Rating {

    private Rating() {
    }

    /**
     * Computes the rating change of each participant: every player is compared
     * with each player of a different score (1 for a higher score, 0 for a lower
     * one) against the expected score from the ratings (Elo/400). The summed
     * difference is averaged over the opponents and scaled by {@code factor}.
     */
    public static Map<UUID, Integer> changes(Map<UUID, Integer> scores, Map<UUID, Integer> ratings, double factor) {
        Map<UUID, Integer> changes = new HashMap<>();
        for (var player : scores.entrySet()) {
            // Missing ratings default to 1000, while get() yields 1000 plus the stored offset; the
            // scales are consistent only if callers pass displayed ratings.
            int rating = ratings.getOrDefault(player.getKey(), PlayerStats.RATING_START);

            double points = 0;
            int matches = 0;
            for (var opponent : scores.entrySet()) {
                // Tied players, including the player itself, are not compared, so ties never move
                // a rating.
                if (opponent.getValue().equals(player.getValue())) continue;

                // Equal ratings give expected 0.5; a 400-point lead gives about 0.91 against the
                // weaker one.
                double expected = 1 / (1 + Math.pow(10, (ratings.getOrDefault(opponent.getKey(), PlayerStats.RATING_START) - rating) / 400d));
                double actual = player.getValue() > opponent.getValue() ? 1 : 0;
                points += actual - expected;
                matches++;
            }

            // E.g. factor 32, two opponents, points +0.5 and +0.5 gives round(32 * 1 / 2) = 16; a
            // player with no differing scores gets 0.
            changes.put(player.getKey(), matches == 0 ? 0 : (int) Math.round(factor * points / matches));
        }
        return changes;
    }
}
