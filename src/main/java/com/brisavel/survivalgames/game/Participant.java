package com.brisavel.survivalgames.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Daten eines Spielers in einem Spiel: Status, Kills, Wertung, Kit, Spawn,
 * Verstöße und ein gespeicherter Spielerzustand. Lässt sich in eine
 * {@link ConfigurationSection} schreiben und wieder laden.
 */
public class Participant {

    /** Verstoß eines Spielers: Grund, wer ihn vergab, und Zeitpunkt. */
    public record Strike(String reason, String by, long time) {}

    private final UUID uuid;
    private String name;

    /**
     * A new participant starts alive with no spawn; a spawn of -1 means none.
     */
    private boolean alive = true;
    private int kills;
    private int rating;
    private int score;

    /** Gewähltes Kit – null heißt: keines. */
    @Nullable
    private String kit;

    /** Zuletzt gespielter Tag (Tagesdatum) und Anzahl der Spiele an diesem Tag. */
    @Nullable
    private String day;
    private int played;

    /** Spawnpunkt-Index, {@code -1} = keiner. */
    private int spawn = -1;
    private boolean started;
    private int out;

    /** Ende des Schutzes ({@code System.currentTimeMillis()}). */
    private long protectedUntil;

    private int platformWarnings;
    private int platformSafeUntil;

    /** Gespeicherter Spielerzustand – {@code null}, wenn keiner da ist. */
    @Nullable
    private YamlConfiguration state;
    private final List<Strike> strikes = new ArrayList<>();

    public Participant(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Der Spieler, falls online; sonst {@code null}. */
    @Nullable
    public Player getPlayer() {
        return Bukkit.getPlayer(uuid);
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public int getKills() {
        return kills;
    }

    public void addKill() {
        kills++;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getOut() {
        return out;
    }

    public void setOut(int out) {
        this.out = out;
    }

    @Nullable
    public String getKit() {
        return kit;
    }

    public void setKit(@Nullable String kit) {
        this.kit = kit;
    }

    /** Anzahl der Spiele an diesem Tag – für einen anderen Tag 0. */
    public int getPlayed(String today) {
        // The count only applies to the stored day; for any other day it is 0, which resets the
        // daily count without touching the stored value.
        return today.equals(day) ? played : 0;
    }

    @Nullable
    public String getLastDay() {
        return day;
    }

    public void setPlayed(String today, int count) {
        this.day = today;
        this.played = count;
    }

    public int getSpawn() {
        return spawn;
    }

    public void setSpawn(int spawn) {
        this.spawn = spawn;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public int getPlatformWarnings() {
        return platformWarnings;
    }

    public void setPlatformWarnings(int warnings) {
        this.platformWarnings = warnings;
    }

    public int getPlatformSafeUntil() {
        return platformSafeUntil;
    }

    public void setPlatformSafeUntil(int safeUntil) {
        this.platformSafeUntil = safeUntil;
    }

    /** Ob der Schutz noch läuft. */
    public boolean isProtected() {
        return System.currentTimeMillis() < protectedUntil;
    }

    /** Schützt den Spieler ab jetzt für die angegebenen Sekunden. */
    public void protect(int seconds) {
        // Seconds are multiplied by a long so that large values do not overflow int; for example,
        // protect(5) sets the end 5000 ms from now.
        this.protectedUntil = System.currentTimeMillis() + seconds * 1000L;
    }

    /** Gespeicherter Spielerzustand, {@code null}, wenn keiner da ist. */
    @Nullable
    public YamlConfiguration getState() {
        return state;
    }

    public void setState(@Nullable YamlConfiguration state) {
        this.state = state;
    }

    public List<Strike> getStrikes() {
        // This returns a copy, so changing the list you get back never changes the strikes stored
        // here.
        return List.copyOf(strikes);
    }

    public int addStrike(Strike strike) {
        strikes.add(strike);
        // The return value is the new number of strikes, counting the one just added.
        return strikes.size();
    }

    /** Den neuesten Verstoß entfernen – {@code null}, wenn keiner da war. */
    @Nullable
    public Strike removeLastStrike() {
        // The last entry in the list is the most recently added strike.
        return strikes.isEmpty() ? null : strikes.removeLast();
    }

    /** Schreibt alles Persistente direkt in den übergebenen Spieler-Knoten. */
    public void save(ConfigurationSection section) {
        // Only name, alive, kills, day, played, spawn, started, state and strikes are written;
        // rating, score, kit, out, protection and the platform fields are not saved and start over
        // after load.
        section.set("name", name);
        section.set("alive", alive);
        section.set("kills", kills);
        section.set("day", day);
        section.set("played", played);
        section.set("spawn", spawn);
        section.set("started", started);
        // A null value removes the key, so a missing state or an empty strike list leaves nothing
        // in the section.
        section.set("state", state == null ? null : state.saveToString());
        List<Map<String, Object>> list = new ArrayList<>();
        for (Strike strike : strikes) {
            Map<String, Object> map = new HashMap<>();
            map.put("reason", strike.reason());
            map.put("by", strike.by());
            map.put("time", strike.time());
            list.add(map);
        }
        section.set("strikes", list.isEmpty() ? null : list);
    }

    /** Lädt einen Spieler-Knoten wieder – {@code null}, wenn der Schlüssel keine UUID ist. */
    @Nullable
    public static Participant load(String key, ConfigurationSection section) {
        UUID uuid;
        try {
            uuid = UUID.fromString(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // If no name is stored, the key itself is used as the name.
        Participant participant = new Participant(uuid, section.getString("name", key));
        participant.alive = section.getBoolean("alive", true);
        participant.kills = section.getInt("kills");
        participant.day = section.getString("day");
        participant.played = section.getInt("played");
        // The defaults here match the fresh object: alive true and spawn -1.
        participant.spawn = section.getInt("spawn", -1);
        participant.started = section.getBoolean("started");
        for (Map<?, ?> map : section.getMapList("strikes")) {
            participant.strikes.add(new Strike(String.valueOf(map.get("reason")), String.valueOf(map.get("by")),
                map.get("time") instanceof Number n ? n.longValue() : 0));
        }
        String stateText = section.getString("state");
        if (stateText != null) {
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                // A state that cannot be parsed is ignored, so the participant loads with no state
                // rather than failing.
                yaml.loadFromString(stateText);
                participant.state = yaml;
            } catch (InvalidConfigurationException ignored) {
                // Ungültiger Zustand wird übergangen.
            }
        }
        return participant;
    }
}
