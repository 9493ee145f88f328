/*
 * Forwards each static call to the one Server held in a static field, which setServer fills. Any
 * call made before that field is set throws a NullPointerException.
 */
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the server API type of this name, not the real one: the static facade over the running
 * {@link Server}, with only what this project calls.
 */
public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    /**
     * Each call replaces the held server in this stub, unlike Bukkit, which throws if a server is
     * already set.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static String getName() {
        return server.getName();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static Messenger getMessenger() {
        return server.getMessenger();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static @Nullable Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static @Nullable Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static @Nullable Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static @Nullable OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server.getOfflinePlayerIfCached(name);
    }

    public static @Nullable Entity getEntity(UUID id) {
        return server.getEntity(id);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static @Nullable World getWorld(String name) {
        return server.getWorld(name);
    }

    public static @Nullable World getWorld(UUID id) {
        return server.getWorld(id);
    }

    public static @Nullable World getWorld(NamespacedKey key) {
        return server.getWorld(key);
    }

    public static @Nullable World createWorld(WorldCreator creator) {
        return server.createWorld(creator);
    }

    public static boolean unloadWorld(World world, boolean save) {
        return server.unloadWorld(world, save);
    }

    public static File getWorldContainer() {
        return server.getWorldContainer();
    }

    public static Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }

    public static ItemFactory getItemFactory() {
        return server.getItemFactory();
    }

    public static ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }

    public static BlockData createBlockData(String data) {
        return server.createBlockData(data);
    }

    public static BlockData createBlockData(Material material) {
        return server.createBlockData(material);
    }

    public static PlayerProfile createProfile(@Nullable UUID id, @Nullable String name) {
        return server.createProfile(id, name);
    }

    public static boolean addRecipe(Recipe recipe) {
        return server.addRecipe(recipe);
    }

    public static boolean removeRecipe(NamespacedKey key) {
        return server.removeRecipe(key);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static int getCurrentTick() {
        return server.getCurrentTick();
    }

    public static int getViewDistance() {
        return server.getViewDistance();
    }

    public static int getSimulationDistance() {
        return server.getSimulationDistance();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static boolean isStopping() {
        return server.isStopping();
    }

    public static Component motd() {
        return server.motd();
    }

    public static void motd(Component motd) {
        server.motd(motd);
    }
}
