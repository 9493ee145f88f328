package com.brisavel.survivalgames.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RatingTest {

    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3), D = new UUID(0, 4);

    @Test
    void equalRatingsMoveByScoreAndTiesNeverMove() {
        // each player is compared with every other score and the result averaged; tied players are left out
        assertEquals(Map.of(A, 16, B, 0, C, -16), Rating.changes(Map.of(A, 3, B, 2, C, 1), Map.of(), 32));
        assertEquals(Map.of(A, 16, B, 16, C, -16, D, -16),
                Rating.changes(Map.of(A, 2, B, 2, C, 1, D, 1), Map.of(), 32));
        assertEquals(Map.of(A, 0, B, 0), Rating.changes(Map.of(A, 5, B, 5), Map.of(A, 1200, B, 800), 32));
    }

    @Test
    void upsetsMoveMoreThanExpectedResults() {
        // 400 points apart: the favourite is expected to win with 10/11
        assertEquals(Map.of(A, 3, B, -3), Rating.changes(Map.of(A, 1, B, 0), Map.of(A, 1400), 32));
        assertEquals(Map.of(A, -29, B, 29), Rating.changes(Map.of(A, 0, B, 1), Map.of(A, 1400, B, 1000), 32));
    }
}
