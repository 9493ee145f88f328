/*
 * Records running games into files in the plugin's replays folder and plays recordings back in
 * temporary worlds. A per-tick task starts a fresh recording for each new day of a running Varo
 * and advances every recorder and playback. A per-minute task queues dirty recordings with
 * FileJobs, which writes copies off the server thread. Watching reads the recording and prepares
 * its world asynchronously while players who ask for the same id wait in a queue; all viewers of
 * one recording then share a single playback. Viewers are kept from changing the world, and an
 * inner listener feeds recorders the events that sampling misses.
 */
package com.brisavel.survivalgames.replay;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.arena.GameWorld;
import com.brisavel.survivalgames.files.FileJobs;
import com.brisavel.survivalgames.files.FileManager;
import com.brisavel.survivalgames.game.Backups;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.game.VaroGame;
import com.brisavel.survivalgames.lib.Items;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;

import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;
import io.papermc.paper.event.player.PlayerArmSwingEvent;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.Nullable;

/**
 * Records the running games into replay files and lets players watch them.
 */
public class Replays implements Listener {

    /**
     * Tag of the hotbar clock that opens the replay controls.
     */
    public static final String CONTROL_ITEM = "replay";
    /** Dirty recordings are written every minute. */
    private static final long SAVE_TICKS = 1200L;
    /**
     * Non-Varo recording ids end with the start time in this pattern, so a game of one arena gets
     * a new file each time.
     */
    private static final DateTimeFormatter ID_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final SurvivalGames plugin;
    private final File folder;
    /**
     * Keyed by game, so each game has at most one recorder; the linked map ticks recorders in the
     * order they began.
     */
    private final Map<Game, Active> recorders = new LinkedHashMap<>();
    /**
     * Viewer UUID to the playback they watch; several viewers can share one playback.
     */
    private final Map<UUID, Playback> viewers = new HashMap<>();
    private final List<Playback> playbacks = new ArrayList<>();
    /** Players waiting for a recording to load, by recording id. */
    private final Map<String, List<Player>> loading = new HashMap<>();
    private final Listener recordingListener = new RecordingListener();
    /**
     * Numbers the temporary replay worlds replay_1, replay_2 and so on, for the life of this
     * object.
     */
    private int worlds;

    /**
     * day is the Varo day being recorded and null for other games; the file stays fixed while the
     * recording written to it grows.
     */
    private record Active(Recorder recorder, File file, @Nullable String day) {
    }

    public Replays(SurvivalGames plugin) {
        this.plugin = plugin;
        this.folder = new File(FileManager.getPluginFolder(), "replays");
        // Both tasks run on the server thread; playback and recording advance one step per tick.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        Bukkit.getScheduler().runTaskTimer(plugin, this::saveAll, SAVE_TICKS, SAVE_TICKS);
    }

    public boolean isEnabled() {
        return plugin.getFileManager().getConfigFile().getBoolean("replays.enabled");
    }

    public Listener getRecordingListener() {
        return recordingListener;
    }

    private File file(String id) {
        return new File(folder, id + Recording.EXTENSION);
    }

    private void tick() {
        // A Varo is recorded day by day, and again after a restart, which does not begin it anew.
        for (Game game : plugin.getGameManager().getGames()) {
            // isEnabled reads the config each time, so switching replays off stops new Varo
            // recordings from starting.
            if (!(game instanceof VaroGame varo) || varo.getState() != GameState.RUNNING || !isEnabled()) continue;
            Active active = recorders.get(game);
            if (active != null && varo.today().equals(active.day())) continue;
            // When the day has changed, the old day's recording is stopped and saved before the
            // new one begins, so each day has its own file.
            if (active != null) stop(game);
            begin(game);
        }
        // Looping over copies keeps the iteration valid if the map or list changes while ticking.
        for (Active active : List.copyOf(recorders.values())) active.recorder().tick();
        for (Playback playback : List.copyOf(playbacks)) playback.tick();
    }

    // Recording

    public void begin(Game game) {
        // Replays switched off, or a game that is already being recorded, leave everything as it
        // is.
        if (!isEnabled() || recorders.containsKey(game)) return;
        Arena arena = game.getArena();
        World world = game.getWorld();
        String day = game instanceof VaroGame varo ? varo.today() : null;
        // A Varo recording is named by arena and day, so a restart on the same day finds the same
        // file; other games use the current time.
        String id = arena.getName() + "_" + (day != null ? day : LocalDateTime.now().format(ID_TIME));
        File file = file(id);
        Recording recording = null;
        if (day != null && file.isFile()) {
            // The same Varo day after a restart goes on in its recording.
            FileJobs.await(folder);
            try {
                recording = Recording.read(file);
            } catch (IOException | RuntimeException ex) {
                // A file that can't be read gets a fresh recording below, which later overwrites
                // it at the same path.
                Debug.warn("Couldn't continue the replay " + file.getName(), ex);
            }
        }
        if (recording == null) {
            var spawn = world.getSpawnLocation();
            // Generated arenas store no map name. The seed comes from the arena when it has one,
            // otherwise from the world, and the start day is set only for a Varo.
            recording = new Recording(new Recording.Info(id, arena.getName(), game.getType(),
                    arena.isGenerated() ? null : arena.getMapName(),
                    arena.getSeed() != null ? arena.getSeed() : world.getSeed(), System.currentTimeMillis(), 0,
                    day, game instanceof VaroGame varo ? varo.getStartDay() : null,
                    spawn.getX(), spawn.getY(), spawn.getZ(), null, List.of()));
        }
        recorders.put(game, new Active(new Recorder(game, recording), file, day));
    }

    public void stop(Game game) {
        Active active = recorders.remove(game);
        if (active == null) return;
        // Finished first so the final state is in the recording before its tick count is checked
        // and it is saved.
        active.recorder().finish();
        // A recording in which nothing ever happened is not written.
        if (active.recorder().getRecording().getTicks() == 0) return;
        save(active);
        game.broadcast(LangText.REPLAY_SAVED, active.recorder().getRecording().getId());
    }

    private void saveAll() {
        for (Active active : recorders.values()) {
            if (active.recorder().isDirty()) save(active);
        }
    }

    private void save(Active active) {
        // The copy is written off the server thread while the recorder goes on.
        Recording copy = active.recorder().getRecording().copy();
        active.recorder().saved();
        FileJobs.run(() -> {
            try {
                copy.write(active.file());
            } catch (IOException ex) {
                Debug.warn("Couldn't save the replay " + active.file().getName(), ex);
            }
        }, folder);
    }

    public void message(Game game, Component message) {
        Active active = recorders.get(game);
        if (active != null) active.recorder().message(message);
    }

    /** Notes a block before the plugin changes it. */
    public void block(Block block) {
        // Called before the change, so the block data read here is the old state the recording
        // needs.
        Recorder recorder = recorder(block.getWorld());
        if (recorder != null) recorder.block(block, block.getBlockData());
    }

    private @Nullable Recorder recorder(World world) {
        // Finds the world's game and then that game's recorder; a world with no game, or a game
        // that isn't being recorded, gives null.
        Game game = plugin.getGameManager().getGame(world);
        Active active = game == null ? null : recorders.get(game);
        return active == null ? null : active.recorder();
    }

    // Listing

    public List<Recording.Info> list() {
        List<Recording.Info> list = new ArrayList<>();
        // Only files ending in the recording extension. listFiles returns null when the folder
        // doesn't exist yet, which gives an empty list.
        File[] files = folder.listFiles(file -> file.isFile() && file.getName().endsWith(Recording.EXTENSION));
        if (files == null) return list;
        for (File file : files) {
            try {
                list.add(Recording.readInfo(file));
            } catch (IOException | RuntimeException ex) {
                // A damaged file is skipped with a warning, so one bad recording doesn't hide the
                // others.
                Debug.warn("Couldn't read the replay " + file.getName() + ": " + ex);
            }
        }
        // Newest first, by start time.
        list.sort(Comparator.comparingLong(Recording.Info::start).reversed());
        return list;
    }

    /** Recordings of a Varo still running are only for admins, so players can't spy on each other. */
    public boolean canWatch(CommandSender sender, Recording.Info info) {
        // Non-Varo recordings and admins always pass. Anyone else may watch a Varo recording only
        // when its arena has no game, the game isn't a Varo, or the game has ended.
        if (info.type() != GameType.VARO || sender.hasPermission(SurvivalGames.ADMIN_PERMISSION)) return true;
        Arena arena = plugin.getArenaManager().get(info.arena());
        Game game = arena == null ? null : plugin.getGameManager().getGame(arena);
        return !(game instanceof VaroGame) || game.getState() == GameState.ENDED;
    }

    public @Nullable File find(String id) {
        // Ids containing a path separator or ".." are treated as not found, so an id names only a
        // file directly inside the replays folder.
        if (id.contains("/") || id.contains("\\") || id.contains("..")) return null;
        File file = file(id);
        return file.isFile() ? file : null;
    }

    /** Deletes a recording, unless it is being watched or recorded. */
    public boolean delete(String id) {
        File file = find(id);
        // A recording that doesn't exist counts as deleted.
        if (file == null) return true;
        // In use means that players are waiting for it to load, that a playback of it is open, or
        // that a recorder is writing to its file.
        boolean used = loading.containsKey(id) || playbacks.stream().anyMatch(playback -> playback.getId().equals(id))
                || recorders.values().stream().anyMatch(active -> active.file().equals(file));
        if (used) return false;
        // Waits for queued file jobs on the folder before deleting.
        FileJobs.await(folder);
        // Also succeeds when the file disappeared between the check and the delete.
        return file.delete() || !file.exists();
    }

    public static Component describe(Recording.Info info) {
        // Varo recordings are named by arena and day number; others by the arena followed by the
        // game type's display name in parentheses.
        if (info.type() == GameType.VARO) return I.i18n(LangText.REPLAY_NAME_VARO, info.arena(), info.dayNumber());
        return Component.text(info.arena() + " (").append(I.i18n(info.type().getDisplayName())).append(Component.text(")"));
    }

    // Watching

    public @Nullable Playback getPlayback(Player player) {
        return viewers.get(player.getUniqueId());
    }

    public void watch(Player player, String id) {
        Game game = plugin.getUser(player).getGame();
        if (game != null) {
            player.sendMessage(I.prefixed(player, LangText.ALREADY_IN_GAME, game.getArena().getName()));
            return;
        }
        if (plugin.getArenaManager().isEditing(player)) {
            player.sendMessage(I.prefixed(player, LangText.EDITING_ARENA));
            return;
        }
        // A player already waiting for one load can't queue for another.
        if (loading.values().stream().anyMatch(list -> list.contains(player))) {
            player.sendMessage(I.prefixed(player, LangText.REPLAY_BUSY));
            return;
        }
        File file = find(id);
        Recording.Info info;
        try {
            // Unknown ids and unreadable headers both end in REPLAY_NOT_FOUND.
            info = file == null ? null : Recording.readInfo(file);
        } catch (IOException | RuntimeException ex) {
            info = null;
        }
        if (info == null) {
            player.sendMessage(I.prefixed(player, LangText.REPLAY_NOT_FOUND, id));
            return;
        }
        if (!canWatch(player, info)) {
            player.sendMessage(I.prefixed(player, LangText.REPLAY_RUNNING_VARO));
            return;
        }
        // The current playback is left only after every check has passed, so a refused request
        // keeps the player watching.
        leave(player);
        // Viewers of the same recording share its playback.
        for (Playback playback : playbacks) {
            if (playback.getId().equals(id)) {
                start(player, playback);
                return;
            }
        }
        // A load already in progress for this id just gets one more waiting player.
        List<Player> waiting = loading.get(id);
        if (waiting != null) {
            waiting.add(player);
            player.sendMessage(I.prefixed(player, LangText.REPLAY_LOADING, describe(info)));
            return;
        }
        File backup = null;
        if (info.type() == GameType.VARO) {
            Arena arena = plugin.getArenaManager().get(info.arena());
            // A Varo replay needs the backup zip of its day, named after the day plus ".zip", in
            // the arena's backup folder; without the arena, the day or the file, it can't be
            // shown.
            backup = arena == null || info.day() == null ? null : new File(VaroGame.getBackupFolder(arena), info.day() + ".zip");
            if (backup == null || !backup.isFile()) {
                player.sendMessage(I.prefixed(player, LangText.REPLAY_NO_BACKUP, String.valueOf(info.day())));
                return;
            }
        }
        // Registering the id before the load starts sends later requests for it into this list
        // instead of loading a second time.
        loading.put(id, new ArrayList<>(List.of(player)));
        player.sendMessage(I.prefixed(player, LangText.REPLAY_LOADING, describe(info)));
        load(file, info, backup);
    }

    /** Reads the recording and builds its world off the server thread, then starts the playback. */
    private void load(File file, Recording.Info info, @Nullable File backup) {
        // A map folder that no longer exists falls back to no map.
        File map = info.map() == null ? null : new File(FileManager.getMapsFolder(), info.map());
        if (map != null && !map.isDirectory()) map = null;
        // With a backup the world comes from the unzipped files, so neither map nor seed is given;
        // each world gets the next counter value in its name.
        GameWorld gameWorld = new GameWorld(backup != null ? null : map, backup != null ? null : info.seed(),
                "replay_" + ++worlds, false);
        // A one-element array lets the background job hand the recording it read to the completion
        // step.
        Recording[] read = new Recording[1];
        // Runs the file job, then prepares the world, and then calls started on the server thread,
        // whether or not a step failed.
        FileJobs.run(() -> {
            try {
                read[0] = Recording.read(file);
                if (backup != null) {
                    // A Varo day is played in the world as it was backed up at the start of that day.
                    Backups.unzip(backup, gameWorld.getWorldFolder(), null, name -> !name.equals("uid.dat"));
                }
            } catch (IOException ex) {
                // Wrapped so the failure travels through the future to started.
                throw new UncheckedIOException(ex);
            }
        }, folder, gameWorld.getWorldFolder()).thenCompose(done -> gameWorld.prepare()).whenComplete((done, failure) ->
                FileJobs.onServerThread(() -> started(info.id(), read[0], gameWorld, failure)));
    }

    private void started(String id, @Nullable Recording recording, GameWorld gameWorld, @Nullable Throwable failure) {
        // The waiting list is taken out of loading whatever the outcome, so the id can be loaded
        // again later.
        List<Player> waiting = Objects.requireNonNullElse(loading.remove(id), List.of());
        // Only players who are still online and haven't entered a game meanwhile are started.
        waiting = waiting.stream().filter(player -> player.isOnline() && plugin.getUser(player).getGame() == null).toList();
        Playback playback = null;
        // With nobody left to watch, no playback is built and the world is deleted below.
        if (failure == null && recording != null && !waiting.isEmpty()) {
            // A Varo world comes from the unzipped backup and is marked prepared before it loads.
            if (recording.getInfo().type() == GameType.VARO) gameWorld.setPrepared();
            try {
                playback = new Playback(plugin, recording, gameWorld, gameWorld.load());
            } catch (RuntimeException ex) {
                // A failure while building the playback is handled like a failed load below.
                failure = ex;
            }
        }
        if (playback == null) {
            if (failure != null) Debug.warn("Couldn't load the replay " + id, failure);
            for (Player player : waiting) player.sendMessage(I.prefixed(player, LangText.REPLAY_LOAD_FAILED, id));
            // The temporary world is deleted on every path that builds no playback.
            gameWorld.delete();
            return;
        }
        playbacks.add(playback);
        for (Player player : waiting) start(player, playback);
    }

    private void start(Player player, Playback playback) {
        GamePlayer user = plugin.getUser(player);
        // Build mode is switched off and the player's state stored and cleared before they join,
        // so leave can restore it later.
        if (plugin.getBuildMode().isBuilding(player)) plugin.getBuildMode().toggle(player);
        user.getStorage().store();
        user.getStorage().cleanPlayer();
        viewers.put(player.getUniqueId(), playback);
        playback.add(player);
        ReplayControls.fly(player, playback);
        plugin.updateVisibility();
        player.sendMessage(I.prefixed(player, LangText.REPLAY_STARTED, describe(playback.getInfo())));
        player.sendMessage(I.prefixed(player, LangText.REPLAY_CONTROLS));
        plugin.getUsageStats().used(UsageStats.Feature.REPLAY);
    }

    /** Takes the player out of their playback; false if they weren't watching. */
    public boolean leave(Player player) {
        // Also takes the player off any waiting list, so a pending load won't start for them.
        loading.values().forEach(list -> list.remove(player));
        Playback playback = viewers.remove(player.getUniqueId());
        if (playback == null) return false;
        playback.remove(player);
        player.closeInventory();
        plugin.getUser(player).getStorage().restore();
        // A player who has already moved out of the replay world, for example by changing world,
        // isn't teleported again.
        if (player.getWorld().equals(playback.getWorld())) {
            player.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation());
        }
        plugin.updateVisibility();
        // The last viewer to leave closes the playback and unloads its world.
        if (playback.getViewers().isEmpty()) {
            playbacks.remove(playback);
            playback.close();
            playback.getGameWorld().unload();
        }
        return true;
    }

    public void close() {
        // Viewers are taken out first, which may already close and unload some playbacks; those
        // still listed are then closed and their worlds deleted.
        for (UUID uuid : List.copyOf(viewers.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) leave(player);
        }
        for (Playback playback : List.copyOf(playbacks)) {
            playback.close();
            playback.getGameWorld().delete();
        }
        playbacks.clear();
        viewers.clear();
    }

    // Viewers

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        leave(e.getPlayer());
    }

    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent e) {
        Playback playback = getPlayback(e.getPlayer());
        // Leaving the replay world by any means ends watching; the world change caused by leave's
        // own teleport finds no playback any more.
        if (playback != null && e.getFrom().equals(playback.getWorld())) leave(e.getPlayer());
    }

    @EventHandler
    public void onStopSpectating(PlayerStopSpectatingEntityEvent e) {
        Playback playback = getPlayback(e.getPlayer());
        // When the viewer stops spectating an actor, the playback stops following it.
        if (playback != null) playback.stopFollowing(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent e) {
        Playback playback = getPlayback(e.getPlayer());
        if (playback == null) return;
        // Viewers change nothing in the replay world; the control item opens the controls.
        e.setCancelled(true);
        // Only the main hand opens the controls, since the event can fire once for each hand.
        if (e.getHand() == EquipmentSlot.HAND && Items.is(e.getItem(), CONTROL_ITEM)) {
            ReplayMenus.openControls(e.getPlayer(), playback);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDamage(EntityDamageEvent e) {
        // Viewers take no damage, and their hunger doesn't change either.
        if (e.getEntity() instanceof Player player && getPlayback(player) != null) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onFood(FoodLevelChangeEvent e) {
        if (e.getEntity() instanceof Player player && getPlayback(player) != null) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDrop(PlayerDropItemEvent e) {
        if (getPlayback(e.getPlayer()) != null) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onBreak(BlockBreakEvent e) {
        if (getPlayback(e.getPlayer()) != null) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPlace(BlockPlaceEvent e) {
        if (getPlayback(e.getPlayer()) != null) e.setCancelled(true);
    }

    /**
     * Feeds the recorders what they can't sample: swings, hits, deaths, block changes,
     * lightning and projectiles.
     */
    private final class RecordingListener implements Listener {

        /**
         * Overloads let each handler pass either a block or a block event on to Replays.block.
         */
        private void block(Block block) {
            Replays.this.block(block);
        }

        private void block(BlockEvent e) {
            block(e.getBlock());
        }

        /**
         * MONITOR with ignoreCancelled means that only what actually happens, after other
         * listeners have decided, is recorded.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onSwing(PlayerArmSwingEvent e) {
            Recorder recorder = recorder(e.getPlayer().getWorld());
            if (recorder != null) recorder.swing(e.getPlayer(), e.getHand() == EquipmentSlot.OFF_HAND);
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onHurt(EntityDamageEvent e) {
            if (!(e.getEntity() instanceof Player player)) return;
            Recorder recorder = recorder(player.getWorld());
            if (recorder != null) recorder.hurt(player);
        }

        /**
         * Deaths are recorded even when the event was cancelled.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onDeath(PlayerDeathEvent e) {
            Recorder recorder = recorder(e.getPlayer().getWorld());
            if (recorder != null) recorder.death(e.getPlayer());
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onLightning(LightningStrikeEvent e) {
            Recorder recorder = recorder(e.getWorld());
            if (recorder != null) recorder.lightning(e.getLightning().getLocation());
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onLaunch(ProjectileLaunchEvent e) {
            if (!(e.getEntity().getShooter() instanceof Player player)) return;
            Recorder recorder = recorder(e.getEntity().getWorld());
            if (recorder != null) recorder.launch(player, e.getEntity());
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onBreak(BlockBreakEvent e) {
            block(e);
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onPlace(BlockPlaceEvent e) {
            // The block is already placed, so the replaced state is what it was before.
            Recorder recorder = recorder(e.getBlock().getWorld());
            if (recorder != null) recorder.block(e.getBlock(), e.getBlockReplacedState().getBlockData());
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onBurn(BlockBurnEvent e) {
            block(e);
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onBlockExplode(BlockExplodeEvent e) {
            // The exploding block itself, and every block the explosion destroys.
            block(e);
            e.blockList().forEach(this::block);
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onEntityExplode(EntityExplodeEvent e) {
            e.blockList().forEach(this::block);
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onFade(BlockFadeEvent e) {
            block(e);
        }

        /** Also spreading, a subtype of forming. */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onForm(BlockFormEvent e) {
            block(e);
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onGrow(BlockGrowEvent e) {
            block(e);
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onDecay(LeavesDecayEvent e) {
            block(e);
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onFlow(BlockFromToEvent e) {
            // Only the block the liquid flows into changes.
            block(e.getToBlock());
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onExtend(BlockPistonExtendEvent e) {
            // The piston head fills the block in front, and each pushed block leaves its place and
            // lands one step further on.
            block(e.getBlock().getRelative(e.getDirection()));
            for (Block moved : e.getBlocks()) {
                block(moved);
                block(moved.getRelative(e.getDirection()));
            }
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onRetract(BlockPistonRetractEvent e) {
            // The block on the head's side and, for each pulled block, both its old place and the
            // place it moves to.
            block(e.getBlock().getRelative(e.getDirection().getOppositeFace()));
            for (Block moved : e.getBlocks()) {
                block(moved);
                block(moved.getRelative(e.getDirection()));
            }
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onEntityChange(EntityChangeBlockEvent e) {
            block(e.getBlock());
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onBucketEmpty(PlayerBucketEmptyEvent e) {
            block(e.getBlock());
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onBucketFill(PlayerBucketFillEvent e) {
            block(e.getBlock());
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onStructureGrow(StructureGrowEvent e) {
            // Every block the growing structure will set, such as each log and leaf of a tree.
            for (BlockState state : e.getBlocks()) block(state.getBlock());
        }
    }
}
