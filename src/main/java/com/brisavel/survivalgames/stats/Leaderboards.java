/*
 * Keeps hologram leaderboards and top signs, stored in leaderboards.yml, and redraws them from
 * stats queries. The constructor loads the file, then schedules update() to run after 100 ticks
 * and every 1200 ticks after that. update() gathers the distinct boards, queries each board once
 * through StatsManager, and show(Board, ...) passes the result to every hologram and sign of that
 * board. When a display entity has to be spawned, the hologram's record in the map is replaced
 * with one that holds the new UUID, and the file is saved. An admin creates a sign by editing a
 * sign whose first line is the key, and removes it by breaking the sign while sneaking.
 */
package com.brisavel.survivalgames.stats;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.files.FileManager;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.lib.Items;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Live leaderboards: in-world text-display holograms and top signs that render
 * the current top players, kept up to date by a periodic refresh.
 *
 * A hologram is a {@link TextDisplay} with the center billboard (always faces
 * the player), so the lines stay readable from any direction. The displays are
 * persistent; the refresh updates a display's text only when it actually changed.
 */
public class Leaderboards implements Listener {

    /**
     * Compared case-insensitively with the trimmed plain text of the first line of an edited sign.
     */
    public static final String SIGN_KEY = "[sgtop]";

    /** Maximum distance at which a hologram can be removed. */
    private static final double REMOVE_DISTANCE = 5;
    /**
     * Key under which each spawned display stores its hologram id in its persistent data
     * container.
     */
    private static final String MARKER = "leaderboard";

    private final SurvivalGames plugin;
    private final File file;
    /**
     * Keyed by hologram id. The LinkedHashMap keeps insertion order, so save() writes holograms in
     * the order they were loaded or created.
     */
    private final Map<String, Hologram> holograms = new LinkedHashMap<>();
    /**
     * Holds at most one sign per block, because onSignChange removes any sign already registered
     * at a block before it adds the new one.
     */
    private final List<TopSign> signs = new ArrayList<>();

    /**
     * What a board ranks: a stat, optionally within one game type. The display
     * name is computed from the current locale on each call.
     */
    public record Board(Stat stat, @Nullable GameType type) {
        public Component getDisplayName() {
            return I.i18n(LangText.LEADERBOARD_NAME, I.i18n(stat.getDisplayName()),
                    I.i18n(type == null ? LangText.TOP_ALL_TYPES : type.getDisplayName()));
        }
    }

    public record Hologram(String id, String world, double x, double y, double z, Board board, @Nullable UUID entity) {

        /**
         * Returns null while the world is not loaded. removeNearest filters on the world name
         * before it calls this, so only holograms in the caller's loaded world reach the distance
         * calls.
         */
        public @Nullable Location location() {
            World loaded = Bukkit.getWorld(world());
            return loaded == null ? null : new Location(loaded, x(), y(), z());
        }

        /**
         * Records are immutable, so the caller must put this copy back into the map for the new
         * UUID to take effect.
         */
        Hologram withEntity(@Nullable UUID uuid) {
            return new Hologram(id(), world(), x(), y(), z(), board(), uuid);
        }
    }

    /** A sign that shows the rank-n player of a leaderboard. */
    public record TopSign(String world, int x, int y, int z, Board board, int rank) {

        /**
         * Matches on world name and block coordinates only. Board and rank are ignored, so any
         * registered sign at the same block matches.
         */
        boolean is(Block block) {
            return block.getWorld().getName().equals(world())
                    && block.getX() == x() && block.getY() == y() && block.getZ() == z();
        }
    }

    public Leaderboards(SurvivalGames plugin) {
        this.plugin = plugin;
        this.file = new File(FileManager.getPluginFolder(), "leaderboards.yml");
        // Runs before the timer is scheduled, so the first refresh already sees every stored
        // hologram and sign.
        load();
        // Period and delay are in server ticks. The first refresh comes 100 ticks after
        // construction, then one every 1200 ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, this::update, 100L, 1200L);
    }

    private void load() {
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = data.getConfigurationSection("holograms");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection h = section.getConfigurationSection(id);
                // board() accepts a null section itself, so calling it before the null check is
                // harmless. An entry whose stat can't be parsed is skipped and disappears from the
                // file at the next save.
                Board board = board(h);
                if (h == null || board == null) continue;
                String entity = h.getString("entity");
                holograms.put(id, new Hologram(id, h.getString("world", ""), h.getDouble("x"), h.getDouble("y"),
                        h.getDouble("z"), board, entity == null ? null : UUID.fromString(entity)));
            }
        }
        for (Map<?, ?> raw : data.getMapList("signs")) {
            // Copies each raw list map into a fresh YamlConfiguration, so board() and the typed
            // getters can read it like a section. Keys are turned into strings.
            YamlConfiguration s = new YamlConfiguration();
            raw.forEach((key, value) -> s.set(String.valueOf(key), value));
            Board board = board(s);
            if (board == null) continue;
            signs.add(new TopSign(s.getString("world", ""), s.getInt("x"), s.getInt("y"), s.getInt("z"),
                    board, Math.max(1, s.getInt("rank", 1))));
        }
    }

    /**
     * Returns null when the section is missing or the stat doesn't parse. A missing type means the
     * board covers all game types.
     */
    private static @Nullable Board board(@Nullable ConfigurationSection section) {
        if (section == null) return null;
        Stat stat = Stat.parse(section.getString("stat"));
        String type = section.getString("type");
        return stat == null ? null : new Board(stat, type == null ? null : GameType.parse(type));
    }

    private void save() {
        // Rebuilds the whole file from memory on each call, so edits made to the file since load
        // are overwritten.
        YamlConfiguration data = new YamlConfiguration();
        for (Hologram hologram : holograms.values()) {
            String path = "holograms." + hologram.id();
            data.set(path + ".world", hologram.world());
            data.set(path + ".x", hologram.x());
            data.set(path + ".y", hologram.y());
            data.set(path + ".z", hologram.z());
            data.set(path + ".stat", hologram.board().stat().getKey());
            // Setting null removes the key, so holograms without a type or entity are stored
            // without those entries.
            data.set(path + ".type", hologram.board().type() == null ? null : hologram.board().type().getKey());
            data.set(path + ".entity", hologram.entity() == null ? null : hologram.entity().toString());
        }
        List<Map<String, Object>> signList = new ArrayList<>();
        for (TopSign sign : signs) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("world", sign.world());
            entry.put("x", sign.x());
            entry.put("y", sign.y());
            entry.put("z", sign.z());
            entry.put("stat", sign.board().stat().getKey());
            if (sign.board().type() != null) entry.put("type", sign.board().type().getKey());
            entry.put("rank", sign.rank());
            signList.add(entry);
        }
        data.set("signs", signList);
        try {
            // A failed write is only logged. The in-memory state stays as it is and is written
            // again by the next save.
            data.save(file);
        } catch (IOException ex) {
            Debug.warn("Couldn't save " + file, ex);
        }
    }

    public Hologram create(Location location, Board board) {
        // Uses the first eight characters of a random UUID string, which are its first block of
        // hex digits.
        String id = UUID.randomUUID().toString().substring(0, 8);
        Hologram hologram = new Hologram(id, location.getWorld().getName(), location.getX(), location.getY(),
                location.getZ(), board, null);
        holograms.put(id, hologram);
        // Saves before the refresh, so the hologram is stored even if the stats query later fails
        // or stats are disabled.
        save();
        // Refreshes every hologram and sign sharing this board, not just the new one.
        update(board);
        return hologram;
    }

    /** Removes and returns the leaderboard nearest to {@code location}, within reach of it. */
    public @Nullable Hologram removeNearest(Location location) {
        // Keeps holograms in the same world within REMOVE_DISTANCE, then picks the closest. For
        // example, holograms 3 and 4.5 blocks away give the one at 3, and one 6 blocks away is
        // never a candidate.
        Hologram nearest = holograms.values().stream()
                .filter(hologram -> hologram.world().equals(location.getWorld().getName()))
                .filter(hologram -> hologram.location().distance(location) <= REMOVE_DISTANCE)
                .min(Comparator.comparingDouble(hologram -> hologram.location().distance(location)))
                .orElse(null);
        if (nearest == null) return null;
        holograms.remove(nearest.id());
        // Bukkit.getEntity finds only loaded entities. If the display isn't loaded, only the
        // record is dropped.
        Entity entity = nearest.entity() == null ? null : Bukkit.getEntity(nearest.entity());
        if (entity != null) entity.remove();
        save();
        return nearest;
    }

    public List<Hologram> getHolograms() {
        // Returns a copy, so callers can't change the internal map through it.
        return new ArrayList<>(holograms.values());
    }

    public List<TopSign> getSigns() {
        return new ArrayList<>(signs);
    }

    /** One query per board, shared by all of its holograms and signs. */
    public void update() {
        // Board is a record, so boards with the same stat and type are equal. Holograms and signs
        // that share a board collapse into one set entry and one query.
        Set<Board> boards = new HashSet<>();
        holograms.values().forEach(hologram -> boards.add(hologram.board()));
        signs.forEach(sign -> boards.add(sign.board()));
        boards.forEach(this::update);
    }

    private void update(Board board) {
        StatsManager stats = plugin.getStats();
        // Does nothing while stats are disabled. The failure callback is empty, so a failed query
        // leaves every display as it was.
        if (!stats.isEnabled()) return;
        stats.then(stats.top(board.stat(), board.type()), top -> show(board, top), () -> {
        });
    }

    private void show(Board board, List<PlayerStats> top) {
        // Becomes true only when a hologram spawned a new entity. Text updates to existing
        // displays don't trigger a save.
        boolean changed = false;
        // Iterate over a copy, since a respawned hologram is written back into the map
        for (Hologram hologram : List.copyOf(holograms.values())) {
            if (!hologram.board().equals(board)) continue;
            changed |= show(hologram, top);
        }
        for (TopSign sign : signs) {
            if (sign.board().equals(board)) show(sign, top);
        }
        // Persists the new entity UUIDs, so later refreshes and removeNearest find the spawned
        // displays.
        if (changed) save();
    }

    /**
     * Returns true only when it spawned a new display. An unloaded world or chunk, or an updated
     * existing display, returns false.
     */
    private boolean show(Hologram hologram, List<PlayerStats> top) {
        Location location = hologram.location();
        if (location == null) return false;
        // Skip chunks that aren't loaded together with their entities
        World world = location.getWorld();
        // Shifting right by 4 divides a block coordinate by 16, rounding down, to give the chunk
        // coordinate. For example, x = -1 gives chunk -1 and x = 31 gives chunk 1.
        int chunkX = location.getBlockX() >> 4, chunkZ = location.getBlockZ() >> 4;
        // If the entities were not loaded yet, the lookup below would miss the existing display
        // and a second one would be spawned.
        if (!world.isChunkLoaded(chunkX, chunkZ) || !world.getChunkAt(chunkX, chunkZ).isEntitiesLoaded()) {
            return false;
        }
        Stat stat = hologram.board().stat();

        List<Component> lines = new ArrayList<>();
        lines.add(I.i18n(LangText.LEADERBOARD_TITLE, hologram.board().getDisplayName()));
        // Always builds a title plus ten rows. With three ranked players, ranks 4 to 10 get the
        // empty-entry line.
        for (int rank = 1; rank <= 10; rank++) {
            PlayerStats stats = rank <= top.size() ? top.get(rank - 1) : null;
            lines.add(stats == null
                    ? I.i18n(LangText.LEADERBOARD_EMPTY_ENTRY, rank)
                    : I.i18n(LangText.LEADERBOARD_ENTRY, rank, stats.name(), stats.get(stat)));
        }
        Component text = Component.join(JoinConfiguration.newlines(), lines);

        // Reuses the stored entity only when it resolves to a TextDisplay. A missing UUID, a
        // missing entity or another entity type falls through to spawning a new one.
        if (hologram.entity() != null && Bukkit.getEntity(hologram.entity()) instanceof TextDisplay display) {
            // Comparing first avoids setting identical text on every refresh.
            if (!text.equals(display.text())) display.text(text);
            return false;
        }

        // Persistent, so the leaderboard comes back when its chunk loads again
        TextDisplay display = world.spawn(location, TextDisplay.class, d -> {
            d.setBillboard(Display.Billboard.CENTER);
            d.setPersistent(true);
            d.setLineWidth(250);
            d.text(text);
            d.getPersistentDataContainer().set(Items.key(MARKER), PersistentDataType.STRING, hologram.id());
        });
        // Replaces the record in the map with the new UUID. This is why show(Board, ...) iterates
        // over a copy of the values.
        holograms.put(hologram.id(), hologram.withEntity(display.getUniqueId()));
        return true;
    }

    // Top signs

    private void show(TopSign topSign, List<PlayerStats> top) {
        World world = Bukkit.getWorld(topSign.world());
        // Skips signs whose world or chunk isn't loaded, so a refresh never loads chunks.
        if (world == null || !world.isChunkLoaded(topSign.x() >> 4, topSign.z() >> 4)) return;
        Block block = world.getBlockAt(topSign.x(), topSign.y(), topSign.z());
        // Reads the live state without a snapshot. If the block is no longer a sign, it is skipped
        // but stays registered.
        if (!(block.getState(false) instanceof Sign sign)) return;

        // Ranks are 1-based, so rank 1 reads index 0. A rank past the end of the list gives null,
        // and the sign shows placeholders.
        PlayerStats player = topSign.rank() <= top.size() ? top.get(topSign.rank() - 1) : null;
        List<Component> lines = getLines(topSign, player);
        for (int i = 0; i < lines.size(); i++) {
            sign.getSide(Side.FRONT).line(i, lines.get(i));
        }
        // The text changes are applied to the block only when update() is called.
        sign.update();

        showHead(block, player);
    }

    /**
     * Builds four lines: rank with stat name, player name or "---", value or blank, and game type
     * or all types. onSignChange also uses it with a null player to fill a fresh sign.
     */
    private static List<Component> getLines(TopSign top, @Nullable PlayerStats player) {
        Board board = top.board();
        return List.of(
                I.i18n(LangText.TOP_SIGN_RANK, top.rank(), I.i18n(board.stat().getDisplayName())),
                I.i18n(LangText.TOP_SIGN_NAME, player == null ? "---" : player.name()),
                I.i18n(LangText.TOP_SIGN_VALUE, player == null ? "" : String.valueOf(player.get(board.stat()))),
                I.i18n(LangText.TOP_SIGN_TYPE, I.i18n(board.type() == null ? LangText.TOP_ALL_TYPES : board.type().getDisplayName())));
    }

    /** Swaps the head above the sign to the current rank-n player. */
    private static void showHead(Block sign, @Nullable PlayerStats player) {
        List<Block> candidates = new ArrayList<>();
        // Candidate head positions are the block above the sign and, for a wall sign, the block
        // above the block it hangs on (the face opposite its facing).
        candidates.add(sign.getRelative(BlockFace.UP));
        if (sign.getBlockData() instanceof WallSign wall) {
            candidates.add(sign.getRelative(wall.getFacing().getOppositeFace()).getRelative(BlockFace.UP));
        }
        for (Block head : candidates) {
            // Only the first candidate holding a skull is handled. Every path after it returns, so
            // a second head is never changed.
            if (!(head.getState(false) instanceof Skull skull)) continue;
            ResolvableProfile current = skull.getProfile();
            UUID currentUuid = current == null ? null : current.uuid();
            // With no player the head is left as it is. A head already showing this UUID is not
            // updated again.
            if (player == null || player.uuid().equals(currentUuid)) return;
            skull.setProfile(ResolvableProfile.resolvableProfile().uuid(player.uuid()).build());
            skull.update();
            return;
        }
    }

    private @Nullable TopSign getSign(Block block) {
        // Linear search through the list, using TopSign.is for block equality.
        return signs.stream().filter(sign -> sign.is(block)).findFirst().orElse(null);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSignChange(SignChangeEvent e) {
        Component trigger = e.line(0);
        Player player = e.getPlayer();
        // Ignores the edit unless the first line matches SIGN_KEY and the player has sg.admin.
        if (trigger == null || !I.plain(trigger).trim().equalsIgnoreCase(SIGN_KEY) || !player.hasPermission("sg.admin")) return;

        String statName = line(e, 1);
        // A blank second line defaults to WINS. An unknown name aborts and lists the valid stat
        // keys.
        Stat stat = statName.isEmpty() ? Stat.WINS : Stat.parse(statName);
        if (stat == null) {
            player.sendMessage(I.prefixed(player, LangText.UNKNOWN_STAT, statName, String.join(", ", Stat.keys())));
            return;
        }
        int rank = 1;
        if (!line(e, 2).isEmpty()) {
            try {
                rank = Integer.parseInt(line(e, 2));
            } catch (NumberFormatException ex) {
                // A non-number is turned into 0 so that the range check below reports it with the
                // same message.
                rank = 0;
            }
        }
        // Only ranks 1 to 10 are allowed, matching the ten rows shown on a hologram.
        if (rank < 1 || rank > 10) {
            player.sendMessage(I.prefixed(player, LangText.TOP_SIGN_INVALID_RANK, line(e, 2), 10));
            return;
        }
        String typeName = line(e, 3);
        // A blank fourth line means all game types. A non-blank name that doesn't parse aborts.
        GameType type = typeName.isEmpty() ? null : GameType.parse(typeName);
        if (!typeName.isEmpty() && type == null) {
            player.sendMessage(I.prefixed(player, LangText.UNKNOWN_GAME_TYPE, typeName, String.join(", ", GameType.keys())));
            return;
        }

        Block block = e.getBlock();
        TopSign old = getSign(block);
        // Re-editing a registered sign replaces its entry instead of adding a second one at the
        // same block.
        if (old != null) signs.remove(old);
        TopSign sign = new TopSign(block.getWorld().getName(), block.getX(), block.getY(),
                block.getZ(), new Board(stat, type), rank);
        signs.add(sign);
        save();

        List<Component> lines = getLines(sign, null);
        for (int i = 0; i < lines.size(); i++) {
            // Sets the event's lines, which the server writes to the sign once the event
            // completes. The player is null, so placeholders are shown.
            e.line(i, lines.get(i));
        }
        player.sendMessage(I.prefixed(player, LangText.TOP_SIGN_CREATED, rank, sign.board().getDisplayName()));

        // Deferred to a later tick, so the refresh writes to the block after the event's own lines
        // have been applied.
        Bukkit.getScheduler().runTask(plugin, () -> update(sign.board()));
    }

    private static String line(SignChangeEvent e, int index) {
        Component line = e.line(index);
        // Returns the trimmed plain text, or an empty string when the line is missing.
        return line == null ? "" : I.plain(line).trim();
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // Only blocks registered as top signs are handled. Other breaks pass untouched.
        TopSign sign = getSign(e.getBlock());
        if (sign == null) return;
        // Only a sneaking admin may break a top sign
        if (e.getPlayer().hasPermission("sg.admin") && e.getPlayer().isSneaking()) {
            signs.remove(sign);
            save();
            e.getPlayer().sendMessage(I.prefixed(e.getPlayer(), LangText.SIGN_REMOVED));
        } else {
            // Cancelling the break keeps both the sign block and its registration.
            e.setCancelled(true);
        }
    }
}
