package com.brisavel.survivalgames.user;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.files.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps a player's inventory and state while they play or edit, with a backup file on disk
 * that is restored on the next join if the server stopped in between.
 */
public class UserStorage {

    /** Storage 0-35, armour 36-39 and the offhand 40. */
    private static final int SLOTS = 41;

    private final Player player;
    private YamlConfiguration stored;

    UserStorage(Player player) {
        this.player = player;
    }

    /**
     * Saves the player's inventory and state, in memory and in the backup file.
     */
    public void store() {
        stored = snapshot(player);
        try {
            File file = backupFile(player);
            file.getParentFile().mkdirs();
            stored.save(file);
        } catch (IOException e) {
            Debug.warn("Couldn't write the backup of " + player.getName(), e);
        }
    }

    /**
     * Empties the inventory and resets health, food, experience and effects.
     */
    public void cleanPlayer() {
        player.getInventory().clear();
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        player.setHealth(maxHealth(player));
        player.setFoodLevel(20);
        player.setSaturation(5);
        player.setLevel(0);
        player.setExp(0);
        player.setFireTicks(0);
    }

    /**
     * Gives back what {@link #store()} saved and removes the backup; does nothing if nothing is stored.
     */
    public void restore() {
        if (stored == null) return;
        cleanPlayer();
        apply(player, stored, true);
        stored = null;
        backupFile(player).delete();
    }

    /**
     * Restores a backup left over from a server stop while the player was stored.
     */
    public static void restoreBackupFile(Player player) {
        File file = backupFile(player);
        if (!file.isFile()) return;
        YamlConfiguration state = YamlConfiguration.loadConfiguration(file);
        apply(player, state, true);
        file.delete();
        Debug.info("Restored the backup of " + player.getName());
    }

    /**
     * The player's inventory ({@code inventory}), location ({@code location}) and state.
     */
    public static YamlConfiguration snapshot(Player player) {
        YamlConfiguration state = new YamlConfiguration();
        ItemStack[] items = Arrays.stream(Arrays.copyOf(player.getInventory().getContents(), SLOTS))
                .map(item -> item == null ? ItemStack.empty() : item)
                .toArray(ItemStack[]::new);
        state.set("inventory", Base64.getEncoder().encodeToString(ItemStack.serializeItemsAsBytes(items)));
        Location location = player.getLocation();
        state.set("location.world", location.getWorld().getName());
        state.set("location.x", location.getX());
        state.set("location.y", location.getY());
        state.set("location.z", location.getZ());
        state.set("location.yaw", location.getYaw());
        state.set("location.pitch", location.getPitch());
        state.set("health", player.getHealth());
        state.set("food", player.getFoodLevel());
        state.set("saturation", player.getSaturation());
        state.set("level", player.getLevel());
        state.set("exp", player.getExp());
        state.set("game-mode", player.getGameMode().name());
        return state;
    }

    /**
     * Puts the player into a saved state; the location's world is taken by name, and kept if that
     * world isn't loaded.
     *
     * @param gameMode whether the saved game mode is applied too
     */
    public static void apply(Player player, YamlConfiguration state, boolean gameMode) {
        player.getInventory().setContents(items(state.getString("inventory"), SLOTS));
        player.setHealth(Math.max(0.5, Math.min(state.getDouble("health", 20), maxHealth(player))));
        player.setFoodLevel(state.getInt("food", 20));
        player.setSaturation((float) state.getDouble("saturation", 5));
        player.setLevel(state.getInt("level"));
        player.setExp((float) state.getDouble("exp"));
        if (gameMode) {
            try {
                player.setGameMode(GameMode.valueOf(state.getString("game-mode", "SURVIVAL")));
            } catch (IllegalArgumentException e) {
                player.setGameMode(GameMode.SURVIVAL);
            }
        }
        ConfigurationSection location = state.getConfigurationSection("location");
        if (location != null) {
            String name = location.getString("world");
            World world = name == null ? player.getWorld() : Bukkit.getWorld(name);
            if (world != null) {
                player.teleport(new Location(world, location.getDouble("x"), location.getDouble("y"),
                        location.getDouble("z"), (float) location.getDouble("yaw"), (float) location.getDouble("pitch")));
            }
        }
    }

    /**
     * Decodes a saved inventory into {@code size} slots, empty slots as null; null gives only empty slots.
     */
    public static ItemStack[] items(@Nullable String base64, int size) {
        if (base64 == null) return new ItemStack[size];
        ItemStack[] items = ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(base64));
        return Arrays.stream(Arrays.copyOf(items, size))
                .map(item -> item == null || item.isEmpty() ? null : item)
                .toArray(ItemStack[]::new);
    }

    private static double maxHealth(Player player) {
        AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        return attribute == null ? 20 : attribute.getValue();
    }

    private static File backupFile(Player player) {
        return new File(FileManager.getPluginFolder(), "players/" + player.getUniqueId() + ".yml");
    }

}
