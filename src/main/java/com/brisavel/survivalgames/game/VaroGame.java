package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.arena.GameWorld;
import com.brisavel.survivalgames.files.FileJobs;
import com.brisavel.survivalgames.files.FileManager;
import com.brisavel.survivalgames.integrations.Discord;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;
import com.brisavel.survivalgames.user.UserStorage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link Game} of the Varo mode.
 *
 * <p>The participants are persistent in {@link Game#participants} - their state is snapshotted
 * periodically and written to the arena's file, so the Varo survives a server restart.</p>
 *
 * <p>A Varo lasts several days. Each player may play the Varo time a day, within the configured
 * play hours. During the peaceful days at the beginning, nobody may be killed, and the size of the
 * world border may decrease every day.</p>
 */
public class VaroGame extends Game {

    private static final Set<Integer> TIME_WARNINGS =
            Set.of(300, 60, 30, 10, 5, 4, 3, 2, 1);
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("HH-mm-ss");
    private static final DateTimeFormatter OPENING_TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final long BACKUP_DELAY = 40L; // ticks between saving the world and zipping it

    private final File file;
    private Clock clock = Clock.systemDefaultZone();
    private @Nullable String startDay;
    private int borderDay;
    private int ticks;

    // cached for the once per second tick event - the config is not parsed more often than it changes
    private List<String> playHoursSetting = List.of();
    private PlayHours playHours = new PlayHours(List.of(), ignore -> {});

    private boolean open = true;

    public VaroGame(SurvivalGames plugin, Arena arena) {
        super(plugin, arena, plugin.getGameManager().takeWorld(arena));
        this.file = getFile(arena);
        this.load();
    }

    /**
     * The file holding the data of the Varo of the arena, by the arena's name.
     */
    public static File getFile(Arena arena) {
        return new File(FileManager.getGamesFolder(), arena.getName() + ".yml");
    }

    @Override
    public GameType getType() {
        return GameType.VARO;
    }

    @Override
    protected void setupWorld(World world) {
        world.setGameRule(GameRules.SHOW_DEATH_MESSAGES, false);
        // the inventory of a dead player drops
        world.setGameRule(GameRules.KEEP_INVENTORY, false);
    }

    private void load() {
        FileJobs.await(this.file);
        if (!this.file.isFile()) {
            return;
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(this.file);

        GameState state;
        try {
            state = GameState.valueOf(data.getString("state", GameState.LOBBY.name()));
        } catch (IllegalArgumentException ex) {
            state = GameState.LOBBY;
        }
        // "starting" cannot survive a restart - the scheduler of the countdown is gone
        super.setState(state == GameState.STARTING ? GameState.LOBBY : state);
        this.startDay = data.getString("start-day");
        this.borderDay = data.getInt("border-day");
        this.setWinner(data.getString("winner"));

        this.teams.load(data.getConfigurationSection("teams"));

        ConfigurationSection childs = data.getConfigurationSection("participants");
        if (childs != null) {
            for (String key : childs.getKeys(false)) {
                ConfigurationSection child = childs.getConfigurationSection(key);
                Participant participant = child == null ? null : Participant.load(key, child);
                if (participant != null) {
                    this.participants.put(participant.getUuid(), participant);
                }
            }
        }

        // the contents of the Varo backpacks
        ConfigurationSection backpacks = data.getConfigurationSection("backpacks");
        if (backpacks != null) {
            for (String key : backpacks.getKeys(true)) {
                String contents = backpacks.isString(key) ? backpacks.getString(key) : null;
                if (contents != null) {
                    this.getBackpacks().put(key, contents);
                }
            }
        }
        for (String uuid : data.getStringList("fallen")) {
            try {
                this.getFallen().add(UUID.fromString(uuid));
            } catch (IllegalArgumentException ex) {
                Debug.warn("Invalid player in the fallen of the Varo of arena '" + this.arena.getName() + "': " + uuid);
            }
        }
        ConfigurationSection brokenBounties = data.getConfigurationSection("bounties");
        if (brokenBounties != null) {
            for (String key : brokenBounties.getKeys(false)) {
                ConfigurationSection bounty = brokenBounties.getConfigurationSection(key);
                if (bounty == null) {
                    continue;
                }
                try {
                    Map<UUID, Double> bounties = new ConcurrentHashMap<>();
                    for (String setter : bounty.getKeys(false)) {
                        bounties.put(UUID.fromString(setter), bounty.getDouble(setter));
                    }
                    this.getBounties().put(UUID.fromString(key), bounties);
                } catch (IllegalArgumentException ex) {
                    Debug.warn("Invalid bounty in the Varo of arena '" + this.arena.getName() + "': " + key);
                }
            }
        }
    }

    /**
     * Persists the Varo.
     *
     * <p>While the Varo runs, the states of the online participants are snapshotted first.</p>
     */
    public void save() {
        for (GamePlayer gamePlayer : this.getPlayers()) {
            Participant participant = this.getParticipant(gamePlayer.getPlayer().getUniqueId());
            // Snapshots are only taken while the game is running, and only for alive participants
            // who have started; anyone else keeps the state they had before.
            if (participant == null || !participant.isAlive() || !participant.isStarted() || this.getState() != GameState.RUNNING) {
                continue;
            }
            participant.setState(UserStorage.snapshot(gamePlayer.getPlayer()));
        }

        YamlConfiguration data = new YamlConfiguration();
        data.set("arena", this.arena.getName());
        data.set("state", this.getState().name());
        data.set("start-day", this.startDay);
        data.set("border-day", this.borderDay);
        data.set("winner", this.getWinner());
        this.teams.save(data.createSection("teams"));
        ConfigurationSection childs = data.createSection("participants");
        for (Participant participant : this.participants.values()) {
            participant.save(childs.createSection(participant.getUuid().toString()));
        }
        ConfigurationSection backpacks = data.createSection("backpacks");
        this.getBackpacks().forEach(backpacks::set);
        data.set("fallen", this.getFallen().stream().map(UUID::toString).toList());
        ConfigurationSection brokenBounties = data.createSection("bounties");
        this.getBounties().forEach((player, bounties) -> bounties.forEach((setter, amount) -> brokenBounties.set(player + "." + setter, amount)));

        // The YAML text is built on the calling thread, so the write job only works with a
        // finished string.
        String content = data.saveToString();
        File target = this.file;
        String arenaName = this.arena.getName();
        // Jobs are keyed by the file, so load and delete can wait for a write that is still
        // pending through await.
        FileJobs.run(() -> write(target, content), target)
                .exceptionally(ex -> {
                    Debug.warn("Couldn't save the Varo of arena '" + arenaName + "'", ex);
                    return null;
                });
    }

    private static void write(File target, String content) {
        try {
            File folder = target.getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Couldn't create " + folder);
            }
            // write into a temp file and move it over the real one, a crash or power loss
            // mid-write would otherwise leave the save corrupt
            File temp = new File(folder, target.getName() + ".tmp");
            // The temp file sits in the same folder as the target, so the move stays on the same
            // filesystem.
            Files.writeString(temp.toPath(), content, StandardCharsets.UTF_8);
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void changed() {
        // the Varo runs for days, so the data is persisted on every change
        if (!this.isStopped()) {
            this.save();
        }
    }

    @Override
    protected void setState(GameState state) {
        super.setState(state);
        // The field is still null while the super constructor runs, and saving before it is set
        // would fail.
        if (this.file != null) {
            this.save();
        }
    }

    @Override
    protected void teamsChanged() {
        // The file may not be assigned yet, the same as in setState.
        if (this.file != null) {
            this.save();
        }
    }

    /**
     * Deletes the data of the Varo permanently - the world and the Varo file.
     */
    void deleteData() {
        this.gameWorld.delete();
        FileJobs.await(this.file);
        if (this.file.isFile() && !this.file.delete()) {
            Debug.warn("Couldn't delete " + this.file);
        }
    }

    /**
     * Takes over the teams of another Varo, with their members as participants.
     */
    void takeOver(VaroGame old) {
        for (GameTeam team : old.teams.getTeams()) {
            GameTeam copy = this.teams.create(team.getName(), team.getColor());
            if (copy == null) {
                continue;
            }
            for (UUID member : team.getMembers()) {
                this.participate(member, old.getName(member));
                this.teams.addMember(copy, member);
            }
        }
        this.save();
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }

    private int getDayStartHour() {
        return Math.clamp(this.settings().getInt("day-start-hour"), 0, 23);
    }

    /**
     * @return the current Varo day, days start at the configured hour
     */
    public String today() {
        // shift the time to move the start of the day to midnight
        return LocalDateTime.now(this.clock).minusHours(this.getDayStartHour()).toLocalDate().toString();
    }

    /**
     * @return the day the Varo began on, <code>yyyy-MM-dd</code>, <code>null</code> if the Varo
     * has not begun yet
     */
    public @Nullable String getStartDay() {
        return this.startDay;
    }

    /**
     * @return the current day of the Varo, starting at 1, or 0 if the Varo is not running
     */
    public int getDay() {
        if (this.startDay == null || this.getState() != GameState.RUNNING) {
            return 0;
        }
        // The start day counts as day 1. Example: a start on the 9th makes the 11th day 3.
        return (int) ChronoUnit.DAYS.between(LocalDate.parse(this.startDay), LocalDate.parse(this.today())) + 1;
    }

    /**
     * @return the time left until the next Varo day begins
     */
    public Duration getTimeUntilNextDay() {
        // The next day begins at the start hour on the calendar date after the shifted date.
        // Example: at 05:30 on the 10th with a start hour of 6, the shifted date is the 9th, so
        // the wait runs until 06:00 on the 10th.
        LocalDateTime next = LocalDate.parse(this.today()).plusDays(1).atTime(this.getDayStartHour(), 0);
        return Duration.between(LocalDateTime.now(this.clock), next);
    }

    /**
     * @return the time of play of a player, in seconds, per Varo day
     */
    public int getPlayTime() {
        // The setting is in minutes and is forced to at least 1, so the result is never below 60
        // seconds.
        return Math.max(1, this.settings().getInt("play-time")) * 60;
    }

    /**
     * @return the time of play left to the participant today, in seconds
     */
    public int getRemaining(Participant participant) {
        // This is clamped at 0, so time played beyond the limit never makes the result negative.
        return Math.max(0, this.getPlayTime() - participant.getPlayed(this.today()));
    }

    /**
     * The configured time frames players may play in, see {@link PlayHours}.
     *
     * @return cached until the setting changes
     */
    public PlayHours getPlayHours() {
        ConfigurationSection settings = this.settings();
        // A single string and a list of strings are both accepted for the setting.
        List<String> entries = settings.isString("play-hours")
                ? List.of(settings.getString("play-hours", ""))
                : settings.getStringList("play-hours");
        // The PlayHours object is only rebuilt when the list of entries changes, so an invalid
        // entry is warned about once per change and not on every tick.
        if (!entries.equals(this.playHoursSetting)) {
            this.playHoursSetting = entries;
            this.playHours = new PlayHours(entries, entry -> Debug.warn("Invalid time frame in varo.play-hours: '" + entry + "' (e.g. \"18:00-20:00\" or \"sat,sun 14:00-22:00\")"));
        }
        return this.playHours;
    }

    /**
     * @return the next opening of the play hours, <code>null</code> if players may be online right
     * now
     */
    @Override
    public @Nullable Instant getOpening() {
        LocalDateTime now = LocalDateTime.now(this.clock);
        PlayHours hours = this.getPlayHours();
        if (hours.isOpen(now)) {
            return null;
        }
        return hours.nextOpening(now).atZone(this.clock.getZone()).toInstant();
    }

    /**
     * @return an opening of the play hours, formatted in short form, <code>Sa 15:00</code>
     */
    public static String formatOpening(Instant opening) {
        // The time is shown in the server's default zone, not in the zone of the game clock.
        LocalDateTime time = LocalDateTime.ofInstant(opening, ZoneId.systemDefault());
        // the translated weekday names, Monday first - English ones if the translation lacks a day
        String[] days = I.plain(LangText.WEEKDAYS).split(",");
        // getValue runs from 1 for Monday to 7 for Sunday, so 1 is subtracted to get an array
        // index from 0 to 6.
        int day = time.getDayOfWeek().getValue() - 1;
        String name = day < days.length
                ? days[day].trim()
                : time.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
        return name + " " + time.format(OPENING_TIME);
    }

    /**
     * The time left of online time - the remaining Varo time capped by the time left until the
     * play hours close.
     *
     * @return time in seconds, 0 if no time of play is left or the play hours are closed
     */
    public int getSessionTime(Participant participant) {
        return Math.min(this.getRemaining(participant), this.getPlayHours().secondsLeft(LocalDateTime.now(this.clock)));
    }

    /**
     * The time until a player may be online again - until the play hours open, and the next Varo
     * day for players who used their daily time.
     */
    private Duration getWait(Participant participant) {
        LocalDateTime now = LocalDateTime.now(this.clock);
        // A player with no time left can only come back on the next Varo day, so the search for an
        // opening starts from there.
        LocalDateTime time = this.getRemaining(participant) > 0 ? now : now.plus(this.getTimeUntilNextDay());
        PlayHours hours = this.getPlayHours();
        if (!hours.isOpen(time)) {
            time = hours.nextOpening(time);
        }
        // The result is zero when play is possible right now, and getJoinDenial depends on that.
        return Duration.between(now, time);
    }

    @Override
    public @Nullable Component getJoinDenial(UUID uuid) {
        Participant participant = this.getParticipant(uuid);
        switch (this.getState()) {
            case LOBBY -> {
                // A participant already registered may still join a full lobby.
                return (participant == null && this.participants.size() >= this.getMaxPlayers())
                        ? I.i18n(LangText.GAME_FULL)
                        : null;
            }
            case STARTING, RUNNING -> {
                if (participant == null) {
                    return I.i18n(LangText.GAME_RUNNING, this.arena.getName());
                }
                if (!participant.isAlive()) {
                    return I.i18n(LangText.KICK_ELIMINATED);
                }
                Duration wait = this.getWait(participant);
                // Running out of time is checked before the play hours, so a player with no time
                // left gets that message even when the hours are also closed.
                if (this.getRemaining(participant) <= 0) {
                    return I.i18n(LangText.KICK_NO_TIME_LEFT, wait.toHours(), wait.toMinutesPart());
                }
                if (!wait.isZero()) {
                    return I.i18n(LangText.KICK_OUTSIDE_HOURS, wait.toHours(), wait.toMinutesPart());
                }
                return null;
            }
            default -> {
                return I.i18n(LangText.GAME_OVER);
            }
        }
    }

    @Override
    protected boolean canRegister(UUID uuid) {
        return this.participants.containsKey(uuid) || this.participants.size() < this.getMaxPlayers();
    }

    @Override
    public boolean isJoinable() {
        return !this.isStopped() && this.getState() == GameState.LOBBY && this.participants.size() < this.getMaxPlayers();
    }

    @Override
    public boolean maySpectate(UUID uuid) {
        Participant participant = this.getParticipant(uuid);
        return this.isSpectatable() && (participant == null || !participant.isAlive());
    }

    /**
     * @return if the player is a participant of the begun Varo that may play right now
     */
    public boolean canRejoin(UUID uuid) {
        return this.getState() != GameState.LOBBY
                && this.getParticipant(uuid) != null
                && this.getJoinDenial(uuid) == null;
    }

    @Override
    protected void onJoinRunning(GamePlayer gamePlayer) {
        Player player = gamePlayer.getPlayer();
        Participant participant = this.participate(player.getUniqueId(), player.getName());
        // Fresh means the player was placed on their spawn and not restored from a saved state;
        // only a fresh player is given the tracker.
        boolean fresh = true;

        // the health of their offline NPC, if one stood in for them
        Double fallback = this.plugin.getOfflineNpc().remove(player.getUniqueId());

        if (!participant.isStarted()) {
            // their first login, they spawn at their spawn
            this.placeOnSpawn(player, participant);
        } else if (participant.getState() != null) {
            // restore their saved state
            UserStorage.apply(player, participant.getState(), false);
            player.setGameMode(GameMode.SURVIVAL);
            fresh = false;
            if (fallback != null) {
                // The player's health becomes the lower of the saved health and the health the NPC
                // was left with, but never below 0.5, so the join can't kill them.
                player.setHealth(Math.max(0.5, Math.min(fallback, player.getHealth())));
            }
        } else {
            // no saved state, they start at their spawn again
            this.placeOnSpawn(player, participant);
        }
        if (this.getState() == GameState.RUNNING) {
            if (fresh) {
                this.plugin.getTracker().give(this, player);
            }
            this.startSession(player, participant);
        }
    }

    /**
     * Announces a play session and enforces its join protection.
     */
    private void startSession(Player player, Participant participant) {
        int protection = Math.max(0, this.settings().getInt("join-protection"));
        participant.protect(protection);
        player.sendMessage(this.prefixed(LangText.SESSION_STARTED, this.formatTime(this.getSessionTime(participant)), protection));
    }

    @Override
    protected void onLeave(GamePlayer gamePlayer, Game.LeaveReason reason) {
        Player player = gamePlayer.getPlayer();
        Participant participant = this.getParticipant(player.getUniqueId());
        if (this.getState() == GameState.LOBBY) {
            // players without a team leave the Varo
            if (this.getTeam(player.getUniqueId()) == null) {
                this.removeParticipant(player.getUniqueId());
            }
            if (reason != Game.LeaveReason.STOP) {
                this.broadcast(LangText.GAME_LEFT, player.getName(), this.participants.size(), this.getMaxPlayers());
            }
            return;
        }
        if (participant == null || !participant.isAlive() || this.getState() == GameState.ENDED) {
            return;
        }
        // their progress is written to the file, this way it is not lost if the server stops now
        if (participant.isStarted()) {
            participant.setState(UserStorage.snapshot(player));
        }
        this.save();

        // an NPC stands in for a quitting player for the configured time
        int npcTime = this.settings().getInt("offline-npc-seconds");
        // The NPC is only spawned for a real quit while the game is running, not for a stop or a
        // kick.
        if (reason == LeaveReason.QUIT && npcTime > 0 && this.getState() == GameState.RUNNING) {
            this.plugin.getOfflineNpc().spawn(player, npcTime);
            this.plugin.getUsageStats().used(UsageStats.Feature.OFFLINE_NPC);
        }
    }

    /**
     * Kills a participant that is offline, e.g. by their offline NPC.
     *
     * @param killer the player receiving the kill, <code>null</code> if none
     * @param location where the inventory is dropped
     */
    public void killOffline(Participant participant, @Nullable Player killer, Location location) {
        if (!participant.isAlive() || this.getState() != GameState.RUNNING) {
            return;
        }
        // drop their saved inventory
        YamlConfiguration state = participant.getState();
        if (state != null) {
            // The saved inventory is read with 41 slots.
            for (ItemStack item : UserStorage.items(state.getString("inventory"), 41)) {
                if (item != null && !item.isEmpty()) {
                    location.getWorld().dropItemNaturally(location, item);
                }
            }
        }
        Participant killerParticipant = killer == null ? null : this.getParticipant(killer.getUniqueId());
        if (killer != null) {
            this.announce(LangText.OFFLINE_NPC_KILLED, participant.getName(), killer.getName());
        } else {
            this.announce(LangText.OFFLINE_NPC_DIED, participant.getName());
        }
        // Announcing comes first and elimination after, because elimination may end the game.
        this.eliminate(participant, killerParticipant);
    }

    /**
     * @return if an alive player of another team is within the combat radius of the player, in
     * the same world
     */
    public boolean isInCombat(Player player) {
        int radius = this.settings().getInt("combat-radius");
        GameTeam team = this.getTeam(player.getUniqueId());
        if (radius <= 0 || team == null || this.getState() != GameState.RUNNING) {
            return false;
        }
        for (GamePlayer other : this.getPlayers()) {
            Player enemy = other.getPlayer();
            if (enemy == player || team.isMember(enemy.getUniqueId())
                    || !enemy.getWorld().equals(player.getWorld())) {
                continue;
            }
            Participant participant = this.getParticipant(enemy.getUniqueId());
            if (participant != null && participant.isAlive()
                    && enemy.getLocation().distanceSquared(player.getLocation()) <= (double) radius * radius) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onBegin() {
        // The start day is set before anything else reads getDay or sets up the game.
        this.startDay = this.today();
        this.borderDay = 1;

        // start in the morning with clear weather
        World world = this.getWorld();
        world.setTime(0L);
        world.setStorm(false);
        world.setThundering(false);

        this.broadcast(LangText.VARO_STARTED, this.formatTime(this.getPlayTime()));
        int peaceful = this.settings().getInt("peaceful-days");
        if (peaceful > 0) {
            this.broadcast(LangText.VARO_PEACEFUL, peaceful);
        }
        PlayHours hours = this.getPlayHours();
        if (hours.isRestricted()) {
            this.broadcast(LangText.VARO_PLAY_HOURS, String.join(", ", hours.getEntries()));
        }
        // a Varo started outside of it may go unnoticed, the staff should know why no-one can play
        Instant opening = this.getOpening();
        if (opening != null) {
            this.broadcast(LangText.VARO_OPENS, formatOpening(opening));
            Debug.warn("The Varo in arena '" + this.arena.getName() + "' has begun outside of its play hours, nobody can play until " + formatOpening(opening));
        }
        this.giveTrackers();
        for (GamePlayer gamePlayer : this.getPlayers()) {
            Participant participant = this.getParticipant(gamePlayer.getPlayer().getUniqueId());
            if (participant != null) {
                this.startSession(gamePlayer.getPlayer(), participant);
            }
        }
        this.save();
        this.backup();
    }

    @Override
    protected void onTick() {
        if (this.getState() != GameState.RUNNING) {
            return;
        }
        // the time played may be lost, once a minute is a compromise between that and the IO
        if (++this.ticks % 60 == 0) {
            this.save();
        }

        this.checkNewDay();
        String today = this.today();
        int playTime = this.getPlayTime();
        int hours = this.getPlayHours().secondsLeft(LocalDateTime.now(this.clock));
        // The open flag makes the closing message go out once, on the tick where the hours close,
        // and not on every tick after that.
        if (hours <= 0 && this.open) {
            this.broadcast(LangText.VARO_PLAY_HOURS_OVER);
        }
        this.open = hours > 0;
        for (GamePlayer gamePlayer : this.getPlayers()) {
            Player player = gamePlayer.getPlayer();
            Participant participant = this.getParticipant(player.getUniqueId());
            if (participant == null || !participant.isAlive() || player.isDead()) {
                continue;
            }
            // Each tick adds one second of play to today's entry, but only for alive participants
            // who are not dead on screen.
            int played = participant.getPlayed(today) + 1;
            participant.setPlayed(today, played);

            // the time of play may be used up, or the play hours may be over
            int remaining = Math.min(playTime - played, hours);
            if (remaining <= 0) {
                if (this.isInCombat(player)) {
                    // no kick while an enemy is nearby
                    player.sendActionBar(I.i18n(LangText.ACTIONBAR_ENEMY_NEARBY));
                } else if (played < playTime) {
                    // the play hours are over, not their time
                    Duration wait = this.getWait(participant);
                    this.kick(gamePlayer, this.prefixed(LangText.KICK_OUTSIDE_HOURS, wait.toHours(), wait.toMinutesPart()));
                } else {
                    this.broadcast(LangText.PLAYER_TIME_OVER, player.getName());
                    Duration wait = this.getWait(participant);
                    this.kick(gamePlayer, this.prefixed(LangText.KICK_TIME_OVER, wait.toHours(), wait.toMinutesPart()));
                }
                continue;
            }
            if (TIME_WARNINGS.contains(remaining)) {
                player.sendMessage(this.prefixed(LangText.TIME_WARNING, this.formatTime(remaining)));
                if (remaining <= 10) {
                    player.playSound(player, Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1f);
                }
            }
            player.sendActionBar(I.i18n(LangText.ACTIONBAR_TIME_LEFT, this.formatTime(remaining)));
        }
    }

    private void checkNewDay() {
        int day = this.getDay();
        // The border day is the last day that was already handled, so each new day is handled
        // once. Because it is saved to the file, the day's events don't repeat after a restart.
        if (day <= this.borderDay) {
            return;
        }
        this.borderDay = day;
        this.broadcast(LangText.NEW_DAY, day);
        this.plugin.getDiscord().post(Discord.Event.VARO_DAY, this, I.plain(LangText.NEW_DAY, day));
        if (day > 1) {
            this.plugin.getFallen().showFallen(this);
        }

        int peaceful = this.settings().getInt("peaceful-days");
        // PvP starts on the first day after the peaceful days.
        if (peaceful > 0 && day == peaceful + 1) {
            this.announce(LangText.VARO_PVP_ENABLED);
        }
        // The inactive check may eliminate participants and end the game, so the state is checked
        // again right after.
        this.checkInactive();
        if (this.getState() != GameState.RUNNING) {
            return;
        }

        this.announceCoordinates(day);

        // the Varo is persisted and backed up every day
        this.save();
        this.backup();

        World world = this.getWorld();
        int size = this.arena.getBorderSize();
        int shrink = this.settings().getInt("world-border.shrink-per-day");
        if (size <= 0 || shrink <= 0) {
            return;
        }
        // The shrink is measured from the arena size and not from the current border, so a missed
        // day doesn't add up. Example: a size of 1000 shrinking 100 a day gives 800 on day 3, but
        // never less than the min-size setting.
        int newSize = Math.max(this.settings().getInt("world-border.min-size"), size - shrink * (day - 1));
        // The border only ever gets smaller; it is never made larger here.
        if (newSize >= world.getWorldBorder().getSize()) {
            return;
        }
        // The change takes 12000 milliseconds.
        world.getWorldBorder().changeSize(newSize, 12000L);
        this.broadcast(LangText.BORDER_SHRINKS, newSize);
    }

    /**
     * Backs up the world of the Varo under the current day, if backups are enabled.
     */
    public void backup() {
        if (this.settings().getInt("backups") > 0) {
            this.backup(this.today());
        }
    }

    /**
     * Backs up the world of the Varo on demand.
     */
    public CompletableFuture<File> backupNow() {
        // The time of day is added to the name so that backups made on demand on the same day
        // don't overwrite each other.
        return this.backup(this.today() + "_" + LocalTime.now(this.clock).format(BACKUP_TIME));
    }

    /**
     * Saves the world of the Varo to the disk and zips its folder, with the Varo file, into the
     * backup folder of the arena.
     *
     * <p>The world is zipped {@link #BACKUP_DELAY} ticks after the save.</p>
     *
     * @param name the name of the zip file without <code>.zip</code>
     */
    private CompletableFuture<File> backup(String name) {
        World world = this.gameWorld.getWorld();
        if (world == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("the world isn't loaded"));
        }
        // The Varo file is saved first so that the zip holds the current data.
        this.save();
        // turned off during the zipping, a chunk might save while the zip input stream is reading
        // it, which would make it unreadable
        world.setAutoSave(false);
        try {
            world.save();
        } catch (RuntimeException ex) {
            // the world is zipped as it was saved the last time if so
            Debug.warn("Couldn't save the world of the Varo in arena '" + this.arena.getName() + "' for a backup - it contains the world as it was saved the last time", ex);
        }
        int keep = this.settings().getInt("backups");
        File source = GameWorld.getFolder(world);
        File folder = getBackupFolder(this.arena);
        File target = new File(folder, name + ".zip");
        File file = this.file;
        String arenaName = this.arena.getName();

        CompletableFuture<File> future = new CompletableFuture<>();
        // The delay gives the world save time to settle before the zip is made; the job is keyed
        // by the file, the world folder and the backup folder, so other jobs on those wait for it.
        Bukkit.getScheduler().runTaskLater(this.plugin, () -> FileJobs.run(() -> {
            try {
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Couldn't create " + folder);
                }
                Backups.zip(source, file, target);
                if (keep > 0) {
                    Backups.prune(folder, keep);
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }, file, source, folder).whenComplete((done, failure) -> {
            // autosave back on, unless the world has changed meanwhile
            FileJobs.onServerThread(() -> {
                // Autosave is only turned back on for the same world object; a world swapped in
                // since then keeps its own setting.
                if (this.gameWorld.getWorld() == world) {
                    world.setAutoSave(true);
                }
            });
            if (failure != null) {
                Debug.warn("Couldn't back up the Varo in arena '" + arenaName + "'", failure);
                future.completeExceptionally(failure);
            } else {
                Debug.info("Backup of the Varo in arena '" + arenaName + "': " + target.getName());
                future.complete(target);
            }
        }), BACKUP_DELAY);
        return future;
    }

    /**
     * @return the folder holding the backups of the Varo of the arena, by name
     */
    public static File getBackupFolder(Arena arena) {
        return new File(FileManager.getPluginFolder(), "backups/" + arena.getName());
    }

    /**
     * @return the backups of the Varo of the arena
     */
    public static List<File> getBackups(Arena arena) {
        return Backups.list(getBackupFolder(arena));
    }

    /**
     * Restores a backup, replacing the world and the file of the Varo of the arena.
     */
    static void restore(Arena arena, File backup) throws IOException {
        GameWorld world = arena.createWorld(arena.getName(), true);
        // The world folder is emptied before the zip is unpacked, so no files from the old world
        // are left among the restored ones.
        world.delete();
        File file = getFile(arena);
        // Any pending write of the file is awaited first, so a queued save can't overwrite the
        // restored file.
        FileJobs.await(file);
        if (file.isFile() && !file.delete()) {
            throw new IOException("Couldn't delete " + file);
        }
        Backups.unzip(backup, world.getWorldFolder(), file);
    }

    @Override
    public boolean isPvpAllowed() {
        return !this.isPeaceful();
    }

    public boolean isPeaceful() {
        int day = this.getDay();
        // A day of 0 means the game is not running, and that never counts as peaceful.
        return day > 0 && day <= this.settings().getInt("peaceful-days");
    }

    /**
     * Eliminates the alive participants that missed the configured number of days in a row.
     */
    private void checkInactive() {
        int days = this.settings().getInt("inactive-days");
        if (days <= 0 || this.startDay == null) {
            return;
        }
        LocalDate today = LocalDate.parse(this.today());
        for (Participant participant : this.getAlive()) {
            LocalDate last;
            try {
                // participants that never played count from the day before the start
                last = participant.getLastDay() != null
                        ? LocalDate.parse(participant.getLastDay())
                        : LocalDate.parse(this.startDay).minusDays(1);
            } catch (DateTimeParseException ex) {
                continue;
            }
            // The day of last play and today are both left out of the count. Example: last played
            // on the 5th and today the 8th means 2 missed days.
            long missed = ChronoUnit.DAYS.between(last, today) - 1;
            if (missed >= days) {
                this.announce(LangText.VARO_INACTIVE_OUT, participant.getName(), missed);
                this.eliminate(participant, null);
                // An elimination can end the Varo, and the loop stops once it has.
                if (this.getState() != GameState.RUNNING) {
                    return;
                }
            }
        }
    }

    /**
     * Announces the locations of the alive participants, from the day configured on.
     */
    private void announceCoordinates(int day) {
        int from = this.settings().getInt("coordinates-from-day");
        if (from <= 0 || day < from) {
            return;
        }
        this.announce(LangText.VARO_COORDINATES_TITLE, day);
        for (Participant participant : this.getAlive()) {
            Location location = this.getLocation(participant);
            if (location == null) {
                continue;
            }
            GameTeam team = this.getTeam(participant.getUuid());
            this.announce(LangText.VARO_COORDINATES_ENTRY,
                    participant.getName(),
                    team == null || this.arena.getTeamSize() == 1
                            ? Component.empty()
                            : team.getDisplayName().append(Component.space()),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }
    }

    /**
     * The current location of a participant - their own if they play right now, the last saved one
     * otherwise.
     *
     * @return <code>null</code> if they never played
     */
    public @Nullable Location getLocation(Participant participant) {
        Player player = participant.getPlayer();
        GamePlayer gamePlayer = player == null ? null : this.plugin.getUser(player);
        boolean playing = gamePlayer != null && gamePlayer.getGame() == this && !gamePlayer.isSpectator();
        // The live location is only used for someone playing this game who is not a spectator;
        // otherwise it comes from the saved state.
        return playing ? player.getLocation() : this.getSavedLocation(participant);
    }

    @Override
    protected void onEliminated(Participant participant) {
        // there is no state left to restore
        participant.setState(null);
        this.save();
    }

    @Override
    protected void onRevive(Participant participant) {
        // the revived participant starts anew at their spawn
        participant.setState(null);
        participant.setStarted(false);
        this.save();

        Player player = participant.getPlayer();
        if (player == null) {
            return;
        }
        GamePlayer gamePlayer = this.plugin.getUser(player);
        // Only a player watching this running game as a spectator is put back into play right
        // away; everyone else respawns on their next login.
        if (gamePlayer.getGame() != this || !gamePlayer.isSpectator() || this.getState() != GameState.RUNNING) {
            return;
        }
        gamePlayer.setSpectator(false);
        this.placeOnSpawn(player, participant);
        this.plugin.getTracker().give(this, player);
        this.startSession(player, participant);

        // the other players see them again
        this.plugin.updateVisibility();
    }

    /**
     * Gives a player a formal strike - the reason is announced, posted to Discord and stored.
     * The strike may have consequences, defined by the config, by the according amount received.
     *
     * @return the amount of strikes the player has now
     */
    public int strike(Participant participant, String reason, String by) {
        int number = participant.addStrike(new Participant.Strike(reason, by, System.currentTimeMillis()));
        this.announce(LangText.STRIKE_GIVEN, participant.getName(), number, reason);
        this.plugin.getDiscord().post(Discord.Event.STRIKE, this, I.plain(LangText.STRIKE_GIVEN, participant.getName(), number, reason));
        this.plugin.getUsageStats().used(UsageStats.Feature.STRIKE);

        List<String> consequences = this.settings().getStringList("strikes");
        // The first entry of the list is the consequence of the first strike; strikes beyond the
        // length of the list have no consequence.
        if (number <= consequences.size()) {
            // The consequence is matched case-insensitively and ignores surrounding spaces;
            // unknown values do nothing.
            this.punish(participant, consequences.get(number - 1).trim().toLowerCase(Locale.ROOT));
        }
        this.save();
        return number;
    }

    /**
     * Takes back the last strike of a player.
     *
     * @return the removed strike, <code>null</code> if the player has none
     */
    public @Nullable Participant.Strike removeStrike(Participant participant) {
        Participant.Strike strike = participant.removeLastStrike();
        if (strike != null) {
            this.save();
        }
        return strike;
    }

    /**
     * The consequence of the according amount of strikes, see <code>varo.strikes</code>.
     */
    private void punish(Participant participant, String consequence) {
        Player player = participant.getPlayer();
        GamePlayer gamePlayer = player == null ? null : this.plugin.getUser(player);
        boolean playing = gamePlayer != null && gamePlayer.getGame() == this && !gamePlayer.isSpectator();
        switch (consequence) {
            case "coordinates" -> {
                Location location = this.getLocation(participant);
                if (location != null) {
                    this.announce(LangText.STRIKE_COORDINATES,
                            participant.getName(),
                            location.getBlockX(), location.getBlockY(), location.getBlockZ());
                }
            }
            case "inventory" -> {
                if (playing) {
                    player.getInventory().clear();
                } else if (participant.getState() != null) {
                    participant.getState().set("inventory", null);
                }
                this.announce(LangText.STRIKE_INVENTORY, participant.getName());
            }
            case "out" -> {
                if (!participant.isAlive() || this.getState() != GameState.RUNNING) {
                    return;
                }
                this.announce(LangText.STRIKE_OUT, participant.getName());
                // The location is read before elimination, because elimination may change where
                // the player is.
                Location location = playing ? player.getLocation() : null;
                this.eliminate(participant, null);
                // Elimination may have taken the player out of this game, so that is checked again
                // before moving them out of play.
                if (playing && gamePlayer.getGame() == this) {
                    this.outOfPlay(gamePlayer, location);
                }
            }
            default -> { }
        }
    }

    /**
     * The location saved with the state of a participant.
     */
    private @Nullable Location getSavedLocation(Participant participant) {
        if (!participant.isStarted()) {
            return null;
        }
        ConfigurationSection location = participant.getState() == null ? null : participant.getState().getConfigurationSection("location");
        if (location == null) {
            // no saved location, their spawn
            return this.getSpawn(participant);
        }
        return new Location(this.getWorld(),
                location.getDouble("x"), location.getDouble("y"), location.getDouble("z"));
    }

    @Override
    protected void onEnd() {
        this.save();
    }

    @Override
    protected void onStop() {
        this.save();
    }
}
