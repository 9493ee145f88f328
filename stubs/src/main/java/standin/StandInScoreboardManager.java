package standin;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Stand-in server part, not the real server: hands out the main scoreboard and new ones.
 */
public class StandInScoreboardManager implements ScoreboardManager {

    private final StandInScoreboard main = new StandInScoreboard();

    @Override
    public Scoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public Scoreboard getNewScoreboard() {
        return new StandInScoreboard();
    }
}
