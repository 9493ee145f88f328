/*
 * Keeps a world's blocks, tile data, game rules, time, weather, spawn and spawned entities in
 * memory, derives the clock from server ticks, and reads and writes blocks and spawn through a
 * text file in the world folder.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.GameRules;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in server (not the real one): a world without terrain (one generated with vanilla noise is flat grass on
 * stone up to sea level). Placed blocks are kept in memory (air elsewhere)
 * and written to {@code standin-world.txt} in the world folder on save, from where a later load (or a copied map)
 * reads them back.
 */
public class StandInWorld implements World {

    public static final String DATA_FILE = "standin-world.txt";
    private static final BlockData AIR = StandInBlockData.of(Material.AIR);
    private static final BlockData GRASS = StandInBlockData.of(Material.GRASS_BLOCK);
    private static final BlockData STONE = StandInBlockData.of(Material.STONE);
    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;

    private record Pos(int x, int y, int z) {
    }

    private final String name;
    private final NamespacedKey key;
    private final File folder;
    private final long seed;
    private final UUID uid;
    private final Map<Pos, BlockData> blocks = new HashMap<>();
    private final Map<Pos, StandInBlockState.Tile> tiles = new HashMap<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private final Map<Plugin, Set<Long>> chunkTickets = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final StandInWorldBorder border = new StandInWorldBorder(this);
    private final Random random = new Random();
    private Location spawn;
    private long time;
    private int timeTick;
    private boolean storm;
    private boolean thundering;
    private boolean autoSave = true;
    // a world generated with terrain (vanilla noise) is flat: grass at sea level on stone
    private boolean terrain;

    public StandInWorld(WorldCreator creator, File folder) {
        this.name = creator.name();
        this.key = creator.key();
        this.folder = folder;
        this.seed = creator.seed();
        // The UID is derived from the world key, so the same key always gives the same UID, unlike
        // Bukkit, which keeps a random UID stored in the world folder.
        this.uid = UUID.nameUUIDFromBytes((key.getNamespace() + ":" + key.getKey()).getBytes(StandardCharsets.UTF_8));
        this.timeTick = Bukkit.getCurrentTick();
        folder.mkdirs();
        load();
        terrain = creator.generator() != null && creator.generator().shouldGenerateNoise();
        if (spawn == null && creator.generator() != null) {
            spawn = creator.generator().getFixedSpawnLocation(this, new Random(seed));
        }
        if (spawn == null) {
            spawn = new Location(this, 0.5, 64, 0.5);
        }
    }

    private void load() {
        File file = new File(folder, DATA_FILE);
        if (!file.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 4 && parts[0].equals("spawn")) {
                    spawn = new Location(this, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                            Double.parseDouble(parts[3]));
                } else if (parts.length == 5 && parts[0].equals("block")) {
                    blocks.put(new Pos(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])),
                            StandInBlockData.parse(parts[4]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("spawn " + spawn.getX() + " " + spawn.getY() + " " + spawn.getZ());
        blocks.forEach((pos, data) -> lines.add("block " + pos.x + " " + pos.y + " " + pos.z + " " + data.getAsString()));
        try {
            folder.mkdirs();
            Files.write(new File(folder, DATA_FILE).toPath(), lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    BlockData getData(int x, int y, int z) {
        BlockData data = blocks.get(new Pos(x, y, z));
        return data != null ? data : !terrain || y > 63 ? AIR : y == 63 ? GRASS : STONE;
    }

    void setData(int x, int y, int z, BlockData data) {
        Pos pos = new Pos(x, y, z);
        if (getData(x, y, z).getMaterial() != data.getMaterial()) {
            tiles.remove(pos);
        }
        if (data.getMaterial().isAir() && !(terrain && y <= 63)) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, data);
        }
    }

    StandInBlockState.Tile tile(int x, int y, int z) {
        return tiles.computeIfAbsent(new Pos(x, y, z), pos -> new StandInBlockState.Tile());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public File getWorldFolder() {
        return folder;
    }

    @Override
    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    @Override
    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getHighestBlockAt(int x, int z) {
        return getBlockAt(x, highest(x, z, HeightMap.MOTION_BLOCKING), z);
    }

    @Override
    public Block getHighestBlockAt(int x, int z, HeightMap heightMap) {
        return getBlockAt(x, highest(x, z, heightMap), z);
    }

    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        return highest(x, z, heightMap);
    }

    @Override
    public int getHighestBlockYAt(Location location) {
        return highest(location.getBlockX(), location.getBlockZ(), HeightMap.MOTION_BLOCKING);
    }

    /** The highest solid or water block (leaves left out for NO_LEAVES), the minimum height - 1 if none. */
    private int highest(int x, int z, HeightMap heightMap) {
        for (int y = MAX_HEIGHT - 1; y >= MIN_HEIGHT; y--) {
            Material type = getData(x, y, z).getMaterial();
            if ((type.isSolid() || type == Material.WATER)
                    && !(heightMap == HeightMap.MOTION_BLOCKING_NO_LEAVES && Tag.LEAVES.isTagged(type))) {
                return y;
            }
        }
        return MIN_HEIGHT - 1;
    }

    @Override
    public Biome getBiome(int x, int y, int z) {
        return Biome.PLAINS;
    }

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    @Override
    public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x + 0.5, y, z + 0.5);
        return true;
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        World world = this;
        return new Chunk() {
            @Override
            public int getX() {
                return x;
            }

            @Override
            public int getZ() {
                return z;
            }

            @Override
            public World getWorld() {
                return world;
            }

            @Override
            public boolean isEntitiesLoaded() {
                return true;
            }

            @Override
            public boolean load() {
                return true;
            }
        };
    }

    /** Every chunk counts as loaded: the stand-in world has no chunk loading. */
    @Override
    public boolean isChunkLoaded(int x, int z) {
        return true;
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        return getChunkAtAsync(x, z);
    }

    @Override
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        return chunkTickets.computeIfAbsent(plugin, p -> new HashSet<>()).add(((long) x << 32) | (z & 0xFFFFFFFFL));
    }

    @Override
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Long> tickets = chunkTickets.get(plugin);
        return tickets != null && tickets.remove(((long) x << 32) | (z & 0xFFFFFFFFL));
    }

    @Override
    public void removePluginChunkTickets(Plugin plugin) {
        chunkTickets.remove(plugin);
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        if (rule == GameRules.ADVANCE_TIME) {
            time = fullTime();
            timeTick = Bukkit.getCurrentTick();
        }
        gameRules.put(rule, value);
        return true;
    }

    /** The time of day moves on with the server ticks while the advance_time rule is on. */
    private long fullTime() {
        boolean advancing = !Boolean.FALSE.equals(gameRules.get(GameRules.ADVANCE_TIME));
        return time + (advancing ? Bukkit.getCurrentTick() - timeTick : 0);
    }

    @Override
    public long getTime() {
        return fullTime() % 24000;
    }

    @Override
    public void setTime(long time) {
        long full = fullTime();
        this.time = full + Math.floorMod(time - full, 24000L);
        this.timeTick = Bukkit.getCurrentTick();
    }

    @Override
    public boolean hasStorm() {
        return storm;
    }

    @Override
    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    @Override
    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    /** Whether unloading the world without an explicit choice saves it. */
    public boolean isAutoSave() {
        return autoSave;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    /** The spawned entities still alive in this world, then the players. */
    @Override
    public List<Entity> getEntities() {
        entities.removeIf(entity -> !entity.isValid() || entity.getWorld() != this);
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        return all;
    }

    @Override
    public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> living = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (entity instanceof LivingEntity livingEntity) {
                living.add(livingEntity);
            }
        }
        return living;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity = type.cast(StandInEntity.spawn(location, type));
        if (function != null) {
            function.accept(entity);
        }
        entities.add(entity);
        return entity;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass(), null);
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        return spawn(location, Item.class, drop -> drop.setItemStack(item));
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Location at = location.clone().add(random.nextDouble(0.25, 0.75), random.nextDouble(0.25, 0.75),
                random.nextDouble(0.25, 0.75));
        return dropItem(at, item);
    }

    /** Only shows an effect, which the stand-in does not draw. */
    @Override
    public void strikeLightningEffect(Location location) {
    }

    /** An explosion without power, fire or block damage changes nothing; the stand-in draws no effect. */
    @Override
    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks) {
        // Any power reports success here without touching blocks or entities, while Bukkit damages
        // them and returns false only when the explosion is cancelled.
        return true;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, T data) {
    }

    @Override
    public String toString() {
        return "StandInWorld{" + name + "}";
    }
}
