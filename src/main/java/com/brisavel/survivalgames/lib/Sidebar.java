/*
 * Once a second a repeating task visits every online player. It sets their tab-list name from
 * their game team and whether they are alive, passes tab control to the tab support helper, and
 * then refreshes or drops that player's own scoreboard. A player in a game, with the "scoreboard"
 * config flag on, gets a board keyed by UUID. The board is created once and rewritten on each run:
 * title, sidebar lines, colored name teams and, in UHC, a hearts objective. Anyone else is sent
 * back to the main scoreboard through remove, and one shared flag decides how every board encodes
 * its sidebar lines.
 */
package com.brisavel.survivalgames.lib;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.game.RoundGame;
import com.brisavel.survivalgames.game.VaroGame;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.RenderType;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps a sidebar scoreboard for every player in a game (one per player).
 * Players outside games get the server's main scoreboard back. Also drives
 * tab-list names, team colors and the health display in the player list.
 */
public class Sidebar {

    /**
     * setLines uses fixed entries line0 to line14 in custom-name mode, so any line past index 14
     * is not shown there.
     */
    private static final int MAX_LINES = 15;
    private static final String OBJECTIVE = "sg";
    private static final String HEALTH_OBJECTIVE = "sg_health";
    /**
     * Marks the board teams that updateTeams creates, so its pruning pass leaves teams without
     * this prefix untouched.
     */
    private static final String TEAM_PREFIX = "sg_";
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final SurvivalGames plugin;
    /**
     * Having an entry here is what remove checks before it restores the main scoreboard, so each
     * board is dropped from the map in remove only.
     */
    private final Map<UUID, Scoreboard> boards = new HashMap<>();
    /**
     * Shared by all boards: the first createBoard whose blank number format throws sets it to
     * false for good, and every board, including older ones, then uses the text-entry fallback.
     */
    private boolean customNames = true;

    public Sidebar(SurvivalGames plugin) {
        this.plugin = plugin;
        // Starts after 20 ticks and repeats every 20 ticks, so every update below runs roughly
        // once a second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::updateAll, 20L, 20L);
    }

    private boolean isEnabled() {
        // Read from the config on every run rather than cached.
        return plugin.getFileManager().getConfigFile().getBoolean("scoreboard");
    }

    private void updateAll() {
        boolean enabled = isEnabled();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Game game = plugin.getUser(player).getGame();
            Component tabName = getTabName(player, game);
            // Only sent when it differs, to avoid resending the list entry every second; a null
            // name (no game or no team) leaves the current name as it is.
            if (tabName != null && !tabName.equals(player.playerListName())) player.playerListName(tabName);
            if (game != null) {
                plugin.getTabSupport().takeOver(player, tabName, enabled);
            } else {
                plugin.getTabSupport().release(player);
            }
            // Turning the flag off or leaving the game both lead to remove, which drops the stored
            // board.
            if (enabled && game != null) {
                update(player, game);
            } else {
                remove(player);
            }
        }
    }

    public void remove(Player player) {
        // A player with no stored board keeps whatever scoreboard they have, and an offline player
        // only loses the map entry.
        if (boards.remove(player.getUniqueId()) != null && player.isOnline()) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    /** Tab-list name built from the player's team and whether the player is still alive. */
    @Nullable
    private static Component getTabName(Player player, @Nullable Game game) {
        // Returns null both outside a game and for players without a team, which updateAll treats
        // as "keep the current name".
        GameTeam team = game == null ? null : game.getTeam(player.getUniqueId());
        if (team == null) return null;
        Participant participant = game.getParticipant(player.getUniqueId());
        // A team member with no participant record counts as alive.
        boolean alive = participant == null || participant.isAlive();
        // A team whose name equals the player's name, ignoring case, counts as a one-person team,
        // so only the team display name (or the player name once out) is shown.
        if (team.getName().equalsIgnoreCase(player.getName())) {
            return alive
                    ? I.i18n(LangText.TABLIST_NAME_SOLO, team.getDisplayName())
                    : I.i18n(LangText.TABLIST_NAME_SOLO_OUT, player.getName());
        }
        return I.i18n(alive ? LangText.TABLIST_NAME : LangText.TABLIST_NAME_OUT,
                team.getDisplayName(), player.getName());
    }

    private void update(Player player, Game game) {
        // Built lazily on the first update and reused on later runs until remove drops it.
        Scoreboard board = boards.computeIfAbsent(player.getUniqueId(), uuid -> createBoard());
        // Compared by reference so the scoreboard is switched only when the player is not already
        // viewing this board.
        if (player.getScoreboard() != board) player.setScoreboard(board);

        // If the sidebar objective is missing, title and lines are skipped but teams and health
        // are still synced.
        Objective objective = board.getObjective(OBJECTIVE);
        if (objective != null) {
            Component title = I.i18n(LangText.SCOREBOARD_TITLE, I.i18n(game.getType().getDisplayName()));
            if (!title.equals(objective.displayName())) objective.displayName(title);
            setLines(objective, board, getLines(player, game));
        }
        updateTeams(board, game);
        updateHealth(board, game);
    }

    /** Shows each participant's hearts next to their name in the player list. */
    private void updateHealth(Scoreboard board, Game game) {
        // Hearts show only in UHC, outside the lobby, with the game's "health-in-tab" setting on;
        // otherwise the objective is unregistered so the hearts vanish.
        boolean show = game.getType() == GameType.UHC
                && game.getState() != GameState.LOBBY
                && game.settings().getBoolean("health-in-tab");
        Objective health = board.getObjective(HEALTH_OBJECTIVE);
        if (!show) {
            if (health != null) health.unregister();
            return;
        }
        if (health == null) {
            health = board.registerNewObjective(HEALTH_OBJECTIVE, Criteria.DUMMY, Component.empty(), RenderType.HEARTS);
            health.setDisplaySlot(DisplaySlot.PLAYER_LIST);
        }
        Set<String> shown = new HashSet<>();
        for (GamePlayer gp : game.getPlayers()) {
            org.bukkit.entity.Player candidate = gp.getPlayer();
            Participant participant = game.getParticipant(candidate.getUniqueId());
            // Dead players and non-participants are skipped, so the reset loop below clears their
            // hearts.
            if (participant == null || !participant.isAlive()) continue;
            // Health is rounded up, so 7.2 health shows as 8; the score is written only when that
            // number changes.
            int hearts = (int) Math.ceil(candidate.getHealth());
            Score score = health.getScore(candidate.getName());
            if (!score.isScoreSet() || score.getScore() != hearts) score.setScore(hearts);
            shown.add(candidate.getName());
        }
        // Board entries include the sidebar and team names, but only those with a health score set
        // are cleared.
        for (String entry : board.getEntries()) {
            if (!shown.contains(entry) && health.getScore(entry).isScoreSet()) {
                health.getScore(entry).resetScore();
            }
        }
    }

    private Scoreboard createBoard() {
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective objective = board.registerNewObjective(OBJECTIVE, Criteria.DUMMY,
                Component.empty(), RenderType.INTEGER);
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        try {
            // Hides the score numbers, so only the line text shows in the sidebar.
            objective.numberFormat(NumberFormat.blank());
        } catch (RuntimeException ex) {
            customNames = false; // number format not supported -> line-entry fallback
        }
        return board;
    }

    /**
     * Lines are built top to bottom: a blank line, then the arena, then the rows for the current
     * game state.
     */
    private List<Component> getLines(Player player, Game game) {
        GameTeam team = game.getTeam(player.getUniqueId());
        Participant participant = game.getParticipant(player.getUniqueId());
        // Team rows are added only when the arena's team size is above one.
        boolean teams = game.getArena().getTeamSize() > 1;
        List<Component> lines = new ArrayList<>();
        lines.add(Component.empty());
        lines.add(I.i18n(LangText.SCOREBOARD_ARENA, game.getArena().getDisplayName()));

        switch (game.getState()) {
            case LOBBY, STARTING -> {
                lines.add(I.i18n(LangText.SCOREBOARD_PLAYERS, game.getParticipants().size(), game.getMaxPlayers()));
                if (teams) {
                    lines.add(I.i18n(LangText.SCOREBOARD_TEAM,
                            team != null ? team.getDisplayName() : I.i18n(LangText.SCOREBOARD_NO_TEAM)));
                }
                // A countdown of 10 adds a blank line and "10"; a negative value adds nothing.
                if (game.getCountdown() >= 0) {
                    lines.add(Component.empty());
                    lines.add(I.i18n(LangText.SCOREBOARD_COUNTDOWN, game.getCountdown()));
                }
            }
            case RUNNING -> {
                // Varo games show their day and round games the elapsed time, so a game that is
                // both shows both lines.
                if (game instanceof VaroGame varo) lines.add(I.i18n(LangText.SCOREBOARD_DAY, varo.getDay()));
                if (game instanceof RoundGame) lines.add(I.i18n(LangText.SCOREBOARD_TIME, Game.formatTime(game.getRunningSeconds())));
                lines.add(Component.empty());
                if (teams) {
                    if (team != null) lines.add(I.i18n(LangText.SCOREBOARD_TEAM, team.getDisplayName()));
                    lines.add(I.i18n(LangText.SCOREBOARD_TEAMS_ALIVE, game.getAliveTeams().size()));
                }
                lines.add(I.i18n(LangText.SCOREBOARD_PLAYERS_ALIVE, game.getAlive().size()));
                int border = game.getBorderSize();
                // The border line appears only for a positive size.
                if (border > 0) lines.add(I.i18n(LangText.SCOREBOARD_BORDER, border));
                if (participant != null) {
                    lines.add(Component.empty());
                    lines.add(I.i18n(LangText.SCOREBOARD_KILLS, participant.getKills()));
                    // Strikes are listed only once the participant has at least one.
                    if (!participant.getStrikes().isEmpty()) {
                        lines.add(I.i18n(LangText.SCOREBOARD_STRIKES, participant.getStrikes().size()));
                    }
                    if (game instanceof VaroGame varo && participant.isAlive()) {
                        lines.add(I.i18n(LangText.SCOREBOARD_TIME_LEFT,
                                Game.formatTime(varo.getSessionTime(participant))));
                    }
                }
                if (game instanceof RoundGame round) {
                    if (round.isFinalPhase()) lines.add(I.i18n(LangText.SCOREBOARD_DEATHMATCH));
                    else if (round.isGracePeriod()) lines.add(I.i18n(LangText.SCOREBOARD_GRACE));
                }
            }
            case ENDED -> {
                String winner = game.getWinner();
                // A null winner, or a key with no matching team, shows the no-team text.
                GameTeam winnerTeam = winner == null ? null : game.getTeams().get(winner);
                lines.add(I.i18n(LangText.SCOREBOARD_WINNER,
                        winnerTeam != null ? winnerTeam.getDisplayName() : I.i18n(LangText.SCOREBOARD_NO_TEAM)));
            }
        }
        return lines;
    }

    /**
     * Scores count down from the list size so the first line sits at the top: five lines get
     * scores 5 to 1.
     */
    private void setLines(Objective objective, Scoreboard board, List<Component> lines) {
        if (!customNames) {
            // fallback: the line text itself is the entry, made unique by trailing spaces
            for (String entry : board.getEntries()) {
                if (objective.getScore(entry).isScoreSet()) board.resetScores(entry);
            }
            for (int i = 0; i < lines.size(); i++) {
                String entry = LEGACY.serialize(lines.get(i));
                // Line i is cut to 40 − i characters, then i spaces are added, so the result stays
                // within 40 and equal lines such as the several blanks become different entries.
                entry = entry.substring(0, Math.min(entry.length(), 40 - i)) + " ".repeat(i);
                objective.getScore(entry).setScore(lines.size() - i);
            }
            return;
        }
        // Entries line0 to line14 keep their identity, and only their score and custom name
        // change; slots past the list size are reset so a shorter list leaves no stale rows.
        for (int index = 0; index < MAX_LINES; index++) {
            String entry = "line" + index;
            if (index < lines.size()) {
                Score score = objective.getScore(entry);
                score.setScore(lines.size() - index);
                if (!lines.get(index).equals(score.customName())) score.customName(lines.get(index));
            } else if (objective.getScore(entry).isScoreSet()) {
                board.resetScores(entry);
            }
        }
    }

    private void updateTeams(Scoreboard board, Game game) {
        for (GameTeam team : game.getTeams().getTeams()) {
            // Board team names are the prefix plus the game team key; the pruning loop strips the
            // prefix to find the game team again.
            String name = TEAM_PREFIX + team.getKey();
            Team boardTeam = board.getTeam(name);
            if (boardTeam == null) {
                boardTeam = board.registerNewTeam(name);
                // The color gives members that colored name; it is reapplied below whenever the
                // game team's color changes.
                boardTeam.color(team.getColor());
            } else if (boardTeam.color() != team.getColor()) {
                boardTeam.color(team.getColor());
            }
            for (UUID member : team.getMembers()) {
                String playerName = game.getName(member);
                if (!boardTeam.hasEntry(playerName)) boardTeam.addEntry(playerName);
            }
        }
        // prune online players no longer in the team, and teams that are gone
        for (Team boardTeam : new ArrayList<>(board.getTeams())) {
            if (!boardTeam.getName().startsWith(TEAM_PREFIX)) continue;
            GameTeam team = game.getTeams().get(boardTeam.getName().substring(TEAM_PREFIX.length()));
            for (String entry : new ArrayList<>(boardTeam.getEntries())) {
                org.bukkit.entity.Player player = Bukkit.getPlayerExact(entry);
                // An entry stays only if its game team still exists and the name is offline or a
                // member; offline names cannot be checked against member UUIDs, so they are kept.
                if (team != null && (player == null || team.isMember(player.getUniqueId()))) continue;
                boardTeam.removeEntry(entry);
            }
            // Entries are removed first, then the team is unregistered once its game team is gone.
            if (team == null) boardTeam.unregister();
        }
    }

}
