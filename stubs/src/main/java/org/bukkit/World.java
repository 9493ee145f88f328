/*
 * Extends only WorldInfo, whereas Bukkit's World also extends Metadatable and
 * PluginMessageRecipient among others, so metadata and plugin message calls are not available on a
 * World here.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface World extends WorldInfo {

    NamespacedKey getKey();

    long getSeed();

    java.io.File getWorldFolder();

    Block getBlockAt(int x, int y, int z);

    Block getHighestBlockAt(int x, int z);

    Block getHighestBlockAt(int x, int z, HeightMap heightMap);

    int getHighestBlockYAt(int x, int z, HeightMap heightMap);

    int getHighestBlockYAt(Location location);

    Biome getBiome(int x, int y, int z);

    int getSeaLevel();

    Location getSpawnLocation();

    boolean setSpawnLocation(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);

    boolean addPluginChunkTicket(int x, int z, Plugin plugin);

    boolean removePluginChunkTicket(int x, int z, Plugin plugin);

    void removePluginChunkTickets(Plugin plugin);

    <T> boolean setGameRule(GameRule<T> rule, T value);

    long getTime();

    void setTime(long time);

    boolean hasStorm();

    void setStorm(boolean storm);

    void setThundering(boolean thundering);

    void save();

    void setAutoSave(boolean autoSave);

    WorldBorder getWorldBorder();

    List<Player> getPlayers();

    List<Entity> getEntities();

    List<LivingEntity> getLivingEntities();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    Entity spawnEntity(Location location, EntityType type);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    void strikeLightningEffect(Location location);

    boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
                       double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                           double offsetZ, T data);
}
