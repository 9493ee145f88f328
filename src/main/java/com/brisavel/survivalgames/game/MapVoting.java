package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.arena.Arena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Map-Abstimmung vor dem Start. Vorgeschlagen werden die Map des Spiels und bis zu
 * "maps" - 1 andere mit passender Teamgröße. Jede Stimme zählt einmal, spätere Stimmen
 * verdrängen frühere; das Gewicht kommt aus sg.vote.<n>. Mit "block-last" wird die
 * zuletzt gespielte Map nicht angeboten.
 */
public class MapVoting {
    /**
     * Höchstes Stimmgewicht über sg.vote.<n>.
     */
    private static final int MAX_WEIGHT = 5;

    private final SurvivalGames plugin;
    private final SurvivalGame game;
    /**
     * Arenanamen; erst in getOptions() zu Arenen aufgelöst.
     */
    private final List<String> options;
    private final Map<UUID, String> votes = new ConcurrentHashMap<>();
    private boolean over;

    MapVoting(SurvivalGames plugin, SurvivalGame game) {
        this.plugin = plugin;
        this.game = game;
        // At least two maps are offered, so "maps" below 2 still leaves room for one alternative.
        int maps = Math.max(2, MapVoting.settings(game.getArena()).getInt("maps", 5));
        List<Arena> others = new ArrayList<>(plugin.getArenaManager().getArenas().stream()
                .filter(arena -> arena != game.getArena() && isPossible(arena)).toList());
        Collections.shuffle(others);
        // The sort is stable, so after shuffling the other maps keep their random order and only
        // the last-played map moves behind them, where the limit cuts it first.
        others.sort(Comparator.comparing(this::isLast)); //die zuletzt gespielte Map ans Ende
        List<String> names = new ArrayList<>();
        names.add(game.getArena().getName());
        others.stream().limit(maps - 1).map(Arena::getName).forEach(names::add);
        // Names are stored instead of arenas so that arenas removed or reloaded later are looked
        // up again in getOptions().
        this.options = List.copyOf(names);
    }

    /**
     * Abschnitt "map-voting" der Arena-Einstellungen; wird bei Bedarf angelegt.
     */
    private static ConfigurationSection settings(Arena arena) {
        ConfigurationSection settings = arena.settings().getConfigurationSection("map-voting");
        return settings != null ? settings : arena.settings().createSection("map-voting");
    }

    /**
     * Aktiv, wenn in der Arena eingeschaltet und nicht auf einem Gameserver.
     */
    static boolean isEnabled(SurvivalGames plugin, Arena arena) {
        return settings(arena).getBoolean("enabled") && !plugin.getNetworkManager().isGameServer();
    }

    private boolean isPossible(Arena arena) {
        if (arena.getType() != GameType.SURVIVAL_GAMES || !arena.isPlayable()
                || arena.getTeamSize() != game.getArena().getTeamSize()
                || arena.getMaxPlayers() < game.getParticipants().size()
                || plugin.getArenaManager().getEditWorld(arena) != null) return false;
        Game other = plugin.getGameManager().getGame(arena);
        // A busy arena qualifies only while it sits in the lobby with no members.
        return other == null || other.getState() == GameState.LOBBY && other.getMembers().isEmpty();
    }

    public List<Arena> getOptions() {
        List<Arena> arenas = new ArrayList<>();
        for (String name : options) {
            Arena arena = plugin.getArenaManager().get(name);
            if (arena != null) arenas.add(arena);
        }
        // If the last-played map is the only one left, it stays.
        if (arenas.size() > 1) arenas.removeIf(this::isLast); //zuletzt gespielte Map entfernen, solange eine andere bleibt
        return arenas;
    }

    private boolean isLast(Arena arena) {
        // The setting is read from the voting game's own arena, not from the arena being tested.
        return MapVoting.settings(game.getArena()).getBoolean("block-last")
                && arena.getName().equalsIgnoreCase(plugin.getGameManager().getLastPlayed());
    }

    /**
     * Mehr als eine Map vorgeschlagen.
     */
    boolean hasChoice() {
        return options.size() > 1;
    }

    public boolean isOver() {
        return over;
    }

    /**
     * Höchstes n von MAX_WEIGHT abwärts bis 2, für das der Spieler sg.vote.<n> hat, sonst 1.
     */
    public static int getWeight(org.bukkit.entity.Player player) {
        // The highest matching permission wins; without any sg.vote.2 to sg.vote.5 a vote weighs
        // 1.
        for (int weight = MAX_WEIGHT; weight > 1; weight--) {
            if (player.hasPermission("sg.vote." + weight)) return weight;
        }
        return 1;
    }

    /**
     * @return false bei unwählbaren Optionen oder nach Abstimmungsende
     */
    public boolean vote(org.bukkit.entity.Player player, Arena arena) {
        if (over || !getOptions().contains(arena)) return false;
        // A later vote by the same player overwrites the earlier one, so each player counts once.
        votes.put(player.getUniqueId(), arena.getName().toLowerCase(Locale.ROOT));
        plugin.getUsageStats().used(UsageStats.Feature.MAP_VOTE);
        return true;
    }

    public @Nullable String getVote(UUID player) {
        return votes.get(player);
    }

    /**
     * Summe der Gewichte - nur Teilnehmer, deren Spieler verfügbar ist, zählen.
     */
    public int getVotes(Arena arena) {
        int sum = 0;
        for (var entry : votes.entrySet()) {
            Participant participant = game.getParticipant(entry.getKey());
            Player player = participant == null ? null : participant.getPlayer();
            // Weights are read at counting time, so a permission change affects votes already
            // cast, and votes from players who are not participants or are offline add nothing.
            if (player != null && entry.getValue().equalsIgnoreCase(arena.getName()))
                sum += getWeight(player);
        }
        return sum;
    }

    /**
     * Stimmenstärkste Map - bei Gleichstand gewinnt die eigene. Andere Maps müssen noch
     * in Frage kommen; fällt jede Option weg, bleibt die eigene.
     */
    Arena finish() {
        // After this, vote() refuses new votes.
        over = true;
        Arena own = game.getArena();
        // The own arena skips isPossible, because its own game would fail the empty-lobby check;
        // the tie breaker ranks the own arena above others with equal votes.
        return getOptions().stream().filter(arena -> arena == own || isPossible(arena))
                .max(Comparator.comparingInt(this::getVotes).thenComparing(arena -> arena == own))
                .orElse(own);
    }
}
