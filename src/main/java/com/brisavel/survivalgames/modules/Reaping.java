package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Reaping: a weighted lottery for the game lobby. The lobby takes more applicants than the
 * player limit; at the start a weighted draw picks up to the player limit.
 * <p>
 * Weighting happens through lots: every missed reaping adds {@code missed-lots} to the next one,
 * and {@code sg.reaping.lots.<n>} permissions add more. No lot is ever guaranteed, it is still a
 * lottery.
 */
public class Reaping extends GameModule {

    public static final String MODULE = "reaping";

    public static final String LOTS_PERMISSION = "sg.reaping.lots.";

    /** player → number of successive reapings missed. */
    private final Map<UUID, Integer> missed = new ConcurrentHashMap<>();

    private Random random = ThreadLocalRandom.current();

    public Reaping(SurvivalGames plugin) {
        super(plugin, MODULE);
    }

    /** Replaces the source of randomness used for the draw. */
    public void setRandom(Random random) {
        this.random = random;
    }

    /** The lobby capacity: with reaping, {@code applicants} times the player limit. */
    public int getLobbyLimit(Game game) {
        int max = game.getMaxPlayers();
        if (!isUsed(game)) return max;
        double factor = Math.max(1, config().getDouble("applicants", 2));
        // The factor is at least 1, and the result is rounded down; 10 players with factor 2.5
        // gives 25.
        return Math.max(max, (int) Math.floor(max * factor));
    }

    /** The lots a player holds for reapings: 1 + missed-lots × successive misses + permission extras. */
    public int getLots(UUID player, @Nullable Player bukkitPlayer) {
        // With missed-lots at 1, a player who missed two reapings in a row has 3 lots; negative
        // settings count as 0.
        int lots = 1 + missed.getOrDefault(player, 0) * Math.max(0, config().getInt("missed-lots", 1));
        if (bukkitPlayer != null) {
            // Only the highest matching permission counts.
            for (int amount = 10; amount > 1; amount--) {
                if (bukkitPlayer.hasPermission(LOTS_PERMISSION + amount)) {
                    lots += amount - 1;
                    break;
                }
            }
        }
        return lots;
    }

    /**
     * Draws the participants for the start: a weighted lottery down to the player limit. Returns
     * the participants <em>not</em> drawn, or an empty list when no reaping takes place.
     */
    public List<Participant> reap(Game game) {
        List<Participant> applicants = new ArrayList<>(game.getParticipants());
        int max = game.getMaxPlayers();
        if (!isUsed(game) || applicants.size() <= max) return List.of();

        plugin.getUsageStats().used(UsageStats.Feature.REAPING);

        Set<Participant> drawn = new HashSet<>();
        List<Participant> waitingList = new ArrayList<>(applicants);
        while (drawn.size() < max && !waitingList.isEmpty()) {
            int total = waitingList.stream().mapToInt(this::lots).sum();
            // Every waiting player has at least one lot, so total is positive and nextInt doesn't
            // throw.
            int pick = random.nextInt(total);
            for (Participant candidate : waitingList) {
                pick -= lots(candidate);
                // Walking the list subtracting lots gives each candidate a chance proportional to
                // his lots among those still waiting.
                if (pick < 0) {
                    drawn.add(candidate);
                    // Drawn players leave the list, so nobody is drawn twice and the remainder is
                    // who wasn't drawn.
                    waitingList.remove(candidate);
                    break;
                }
            }
        }

        List<String> names = drawn.stream().map(Participant::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
        game.broadcast(LangText.REAPING, applicants.size(), max, String.join(", ", names));

        for (Participant applicant : applicants) {
            boolean wasDrawn = drawn.contains(applicant);
            if (wasDrawn) {
                // Being drawn resets the misses; each miss raises the weight for the next reaping.
                missed.remove(applicant.getUuid());
            } else {
                missed.merge(applicant.getUuid(), 1, Integer::sum);
            }
            Player player = applicant.getPlayer();
            if (player == null) continue;
            player.showTitle(Title.title(
                    I.i18n(wasDrawn ? LangText.REAPING_DRAWN_TITLE : LangText.REAPING_NOT_DRAWN_TITLE),
                    wasDrawn ? Component.empty() : I.i18n(LangText.REAPING_NOT_DRAWN_SUBTITLE)));
            player.playSound(player, wasDrawn ? Sound.BLOCK_BELL_USE : Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1f);
            if (!wasDrawn) {
                // Lots shown are recalculated after this miss was counted, so the player sees his
                // chances for next time.
                player.sendMessage(game.prefixed(LangText.REAPING_NOT_DRAWN, getLots(applicant.getUuid(), player)));
            }
        }
        return waitingList;
    }

    private int lots(Participant participant) {
        return getLots(participant.getUuid(), participant.getPlayer());
    }
}
