/*
 * Nothing here reaches a client: the sidebar exists only as the strings that sidebarLines()
 * returns.
 */
package standin;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.RenderType;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Stand-in server part, not the real server: a scoreboard with objectives (scores per entry, optionally with a
 * custom name) and teams (an entry is in at most one team). {@link #sidebarLines()} renders the sidebar.
 */
public class StandInScoreboard implements Scoreboard {

    private final Map<String, StandInObjective> objectives = new LinkedHashMap<>();
    private final Map<String, StandInTeam> teams = new LinkedHashMap<>();

    @Override
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName, RenderType renderType) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("Objective " + name + " already exists");
        // The criteria and render type are not stored; only the name and the display name are
        // kept.
        StandInObjective objective = new StandInObjective(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    @Override
    public Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        objectives.values().forEach(objective -> entries.addAll(objective.scores.keySet()));
        return entries;
    }

    @Override
    public void resetScores(String entry) {
        // Custom names for the entry stay in each objective's name map, so scoring the entry again
        // brings the old name back; in Bukkit a reset removes the score together with its custom
        // name.
        objectives.values().forEach(objective -> objective.scores.remove(entry));
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team " + name + " already exists");
        StandInTeam team = new StandInTeam(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    /** The sidebar title, then its lines from the highest score down; empty if no objective is shown there. */
    public List<String> sidebarLines() {
        List<String> lines = new ArrayList<>();
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        for (StandInObjective objective : objectives.values()) {
            if (objective.slot != DisplaySlot.SIDEBAR) continue;
            lines.add(plain.serialize(objective.displayName));
            objective.scores.entrySet().stream()
                    .sorted(Comparator.comparingInt((Map.Entry<String, int[]> e) -> -e.getValue()[0]))
                    .forEach(e -> {
                        Component name = objective.names.get(e.getKey());
                        String text = name != null ? plain.serialize(name) : e.getKey();
                        lines.add(objective.format == NumberFormat.blank() ? text : text + " " + e.getValue()[0]);
                    });
        }
        return lines;
    }

    private final class StandInObjective implements Objective {

        private final String name;
        private Component displayName;
        private DisplaySlot slot;
        private NumberFormat format;
        private final Map<String, int[]> scores = new LinkedHashMap<>();
        private final Map<String, Component> names = new LinkedHashMap<>();

        StandInObjective(String name, Component displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Component displayName() {
            return displayName;
        }

        @Override
        public void displayName(Component displayName) {
            this.displayName = displayName;
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            objectives.values().forEach(other -> {
                if (other.slot == slot) other.slot = null;
            });
            this.slot = slot;
        }

        @Override
        public DisplaySlot getDisplaySlot() {
            return slot;
        }

        @Override
        public void numberFormat(NumberFormat format) {
            this.format = format;
        }

        @Override
        public Score getScore(String entry) {
            return new StandInScore(this, entry);
        }

        @Override
        public void unregister() {
            // This only drops the objective from the map, so later calls on it still work here,
            // whereas Bukkit throws IllegalStateException for an unregistered objective.
            objectives.remove(name, this);
        }
    }

    private record StandInScore(StandInObjective objective, String entry) implements Score {

        @Override
        public String getEntry() {
            return entry;
        }

        @Override
        public int getScore() {
            int[] value = objective.scores.get(entry);
            return value == null ? 0 : value[0];
        }

        @Override
        public void setScore(int score) {
            objective.scores.computeIfAbsent(entry, e -> new int[1])[0] = score;
        }

        @Override
        public boolean isScoreSet() {
            return objective.scores.containsKey(entry);
        }

        @Override
        public void resetScore() {
            objective.scores.remove(entry);
            objective.names.remove(entry);
        }

        @Override
        public Component customName() {
            return objective.names.get(entry);
        }

        @Override
        public void customName(Component name) {
            objective.scores.computeIfAbsent(entry, e -> new int[1]);
            if (name == null) objective.names.remove(entry);
            else objective.names.put(entry, name);
        }
    }

    private final class StandInTeam implements Team {

        private final String name;
        private NamedTextColor color;
        private final Set<String> entries = new LinkedHashSet<>();

        StandInTeam(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public NamedTextColor color() {
            return color;
        }

        @Override
        public void color(NamedTextColor color) {
            this.color = color;
        }

        @Override
        public Set<String> getEntries() {
            return Set.copyOf(entries);
        }

        @Override
        public boolean hasEntry(String entry) {
            return entries.contains(entry);
        }

        @Override
        public void addEntry(String entry) {
            teams.values().forEach(team -> team.entries.remove(entry));
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            return entries.remove(entry);
        }

        @Override
        public void unregister() {
            // As with objectives, the team still accepts calls after this, where Bukkit throws
            // IllegalStateException.
            teams.remove(name, this);
        }
    }
}
