/*
 * Keeps an arena's teams in one list that is loaded from and saved back to a configuration
 * section, and edited through create, delete and the membership methods. Lookups go by the
 * normalized key from GameTeam.key, so names differing only as that method allows count as the
 * same team. New teams get defaults from nextColor and nextName. addMember first takes the player
 * out of any team they are in, and removeMember deletes a team once its last member leaves.
 */
package com.brisavel.survivalgames.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/**
 * All teams of an arena.
 */
public class Teams {

    /** Team names: letters, digits and underscores, up to 16 characters. */
    public static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    /**
     * This order is the order nextColor hands colors out; with 16 entries, the wrap-around in
     * nextColor cycles through them again.
     */
    static final List<NamedTextColor> COLORS = List.of(
        NamedTextColor.RED, NamedTextColor.BLUE, NamedTextColor.GREEN, NamedTextColor.YELLOW,
        NamedTextColor.LIGHT_PURPLE, NamedTextColor.AQUA, NamedTextColor.GOLD, NamedTextColor.DARK_PURPLE,
        NamedTextColor.DARK_GREEN, NamedTextColor.DARK_AQUA, NamedTextColor.DARK_RED, NamedTextColor.DARK_BLUE,
        NamedTextColor.WHITE, NamedTextColor.GRAY, NamedTextColor.DARK_GRAY, NamedTextColor.BLACK
    );

    /**
     * Copy-on-write list, so loops in get, getTeam and nextColor walk a snapshot and do not throw
     * if teams are added or removed meanwhile.
     */
    private final List<GameTeam> teams = new CopyOnWriteArrayList<>();

    @Nullable
    public static NamedTextColor parseColor(@Nullable String name) {
        // Lower-casing lets "Light_Purple" match the "light_purple" key; an unknown name gives
        // null.
        return name == null ? null : NamedTextColor.NAMES.value(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Replaces every team; a null section leaves no teams, and keys that are not sections are
     * skipped.
     */
    public void load(@Nullable ConfigurationSection section) {
        this.teams.clear();
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            ConfigurationSection data = section.getConfigurationSection(key);
            if (data == null) continue;

            NamedTextColor color = parseColor(data.getString("color"));
            GameTeam team = new GameTeam(data.getString("name", key), color != null ? color : NamedTextColor.WHITE);
            for (String member : data.getStringList("members")) {
                try {
                    team.addMember(UUID.fromString(member));
                } catch (IllegalArgumentException ignored) {
                    // invalid member ids are skipped
                }
            }
            this.teams.add(team);
        }
    }

    public void save(ConfigurationSection section) {
        // drop the old entries before writing the current teams
        for (String key : section.getKeys(false)) {
            // Setting a key to null removes it, so teams deleted since the last save do not linger
            // in the file.
            section.set(key, null);
        }
        for (GameTeam team : this.teams) {
            // The section is named by the team key, not the display name, which is stored under
            // "name" and read back by load.
            ConfigurationSection data = section.createSection(team.getKey());
            data.set("name", team.getName());
            data.set("color", NamedTextColor.NAMES.key(team.getColor()));
            data.set("members", team.getMembers().stream().map(UUID::toString).toList());
        }
    }

    public List<GameTeam> getTeams() {
        // Returns a fixed copy; teams change only through create, delete and clear.
        return List.copyOf(this.teams);
    }

    @Nullable
    public GameTeam get(String name) {
        String key = GameTeam.key(name);
        for (GameTeam team : this.teams) {
            if (team.getKey().equals(key)) return team;
        }
        return null;
    }

    @Nullable
    public GameTeam getTeam(UUID player) {
        for (GameTeam team : this.teams) {
            if (team.isMember(player)) return team;
        }
        return null;
    }

    public List<UUID> getMembers() {
        List<UUID> members = new ArrayList<>();
        this.teams.forEach(team -> members.addAll(team.getMembers()));
        return members;
    }

    /** The first color no team uses yet; once all are taken, colors repeat by team count. */
    public NamedTextColor nextColor() {
        for (NamedTextColor color : COLORS) {
            if (this.teams.stream().noneMatch(team -> team.getColor() == color)) return color;
        }
        // With all 16 colors in use, 16 teams give 16 % 16 = 0, which is RED, and 17 teams give
        // BLUE.
        return COLORS.get(this.teams.size() % COLORS.size());
    }

    /** "light_purple" becomes "LightPurple"; if taken, the first free "Team1", "Team2", ... is used. */
    public String nextName(NamedTextColor color) {
        String colorName = NamedTextColor.NAMES.key(color);
        if (colorName != null) {
            StringBuilder name = new StringBuilder();
            for (String part : colorName.split("_")) {
                // Each underscore-separated part is capitalized and joined, so "dark_aqua" becomes
                // "DarkAqua".
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
            if (get(name.toString()) == null) return name.toString();
        }

        int number = 1;
        // Counting up from 1 finds the lowest free number: with Team1 and Team3 taken, Team2 is
        // returned.
        while (get("Team" + number) != null) {
            number++;
        }
        return "Team" + number;
    }

    @Nullable
    public GameTeam create(String name, @Nullable NamedTextColor color) {
        // A name not matching NAME, or whose key is already taken, gives null and nothing is
        // added.
        if (!NAME.matcher(name).matches() || get(name) != null) return null;
        GameTeam team = new GameTeam(name, color != null ? color : nextColor());
        this.teams.add(team);
        return team;
    }

    public void delete(GameTeam team) {
        this.teams.remove(team);
    }

    public void addMember(GameTeam team, UUID player) {
        // Removing first ensures the player leaves their old team, which is deleted if this left
        // it empty.
        removeMember(player);
        team.addMember(player);
    }

    /** A team left without members is deleted. */
    @Nullable
    public GameTeam removeMember(UUID player) {
        GameTeam team = getTeam(player);
        if (team == null) return null;
        team.removeMember(player);
        // The team is still returned after being deleted, so callers can tell which team the
        // player left.
        if (team.getMembers().isEmpty()) delete(team);
        return team;
    }

    public void clear() {
        this.teams.clear();
    }

}
