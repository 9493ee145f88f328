/*
 * A named, colored team holding member UUIDs, with a lower-case key for lookups, a text component
 * in the team color and a matching wool block. Membership changes are limited to this package;
 * other callers get a read-only view of the members.
 */
package com.brisavel.survivalgames.game;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;

public class GameTeam {

    /**
     * Maps all sixteen named colors to wool; BLUE and AQUA both give light blue, DARK_RED and RED
     * both give red.
     */
    private static final Map<NamedTextColor, Material> WOOL = Map.ofEntries(
            Map.entry(NamedTextColor.BLACK, Material.BLACK_WOOL),
            Map.entry(NamedTextColor.DARK_BLUE, Material.BLUE_WOOL),
            Map.entry(NamedTextColor.DARK_GREEN, Material.GREEN_WOOL),
            Map.entry(NamedTextColor.DARK_AQUA, Material.CYAN_WOOL),
            Map.entry(NamedTextColor.DARK_RED, Material.RED_WOOL),
            Map.entry(NamedTextColor.DARK_PURPLE, Material.PURPLE_WOOL),
            Map.entry(NamedTextColor.GOLD, Material.ORANGE_WOOL),
            Map.entry(NamedTextColor.GRAY, Material.LIGHT_GRAY_WOOL),
            Map.entry(NamedTextColor.DARK_GRAY, Material.GRAY_WOOL),
            Map.entry(NamedTextColor.BLUE, Material.LIGHT_BLUE_WOOL),
            Map.entry(NamedTextColor.GREEN, Material.LIME_WOOL),
            Map.entry(NamedTextColor.AQUA, Material.LIGHT_BLUE_WOOL),
            Map.entry(NamedTextColor.RED, Material.RED_WOOL),
            Map.entry(NamedTextColor.LIGHT_PURPLE, Material.MAGENTA_WOOL),
            Map.entry(NamedTextColor.YELLOW, Material.YELLOW_WOOL),
            Map.entry(NamedTextColor.WHITE, Material.WHITE_WOOL)
    );

    private final String name;
    private final NamedTextColor color;
    /**
     * Copy-on-write list, so reads and iteration never see a change in progress; addMember keeps
     * entries unique.
     */
    private final List<UUID> members = new CopyOnWriteArrayList<>();

    public GameTeam(String name, NamedTextColor color) {
        this.name = name;
        this.color = color;
    }

    /** The name in lower case, used to look the team up. */
    public String getKey() {
        return key(this.name);
    }

    /**
     * Static so a name can be turned into the same key before a team exists; Locale.ROOT keeps it
     * independent of the server locale.
     */
    static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public String getName() {
        return this.name;
    }

    public NamedTextColor getColor() {
        return this.color;
    }

    public Component getDisplayName() {
        return Component.text(this.name, this.color);
    }

    /** Wool matching the team color, white for colors without one. */
    public Material getWool() {
        return WOOL.getOrDefault(this.color, Material.WHITE_WOOL);
    }

    public List<UUID> getMembers() {
        // An unmodifiable view, so it reflects later changes while callers cannot change it.
        return Collections.unmodifiableList(this.members);
    }
    
    public boolean isMember(UUID uuid) {
        return this.members.contains(uuid);
    }

    void addMember(UUID uuid) {
        // Adds only if absent, so removeMember's single removal clears the member completely.
        if (!this.members.contains(uuid)) this.members.add(uuid);
    }

    void removeMember(UUID uuid) {
        this.members.remove(uuid);
    }
}
