/*
 * Lists only part of Bukkit's Server methods and extends no interface, whereas Bukkit's Server
 * extends PluginMessageRecipient, so a Server here cannot be passed where a plugin message
 * recipient is expected.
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
 * Stand-in for the server API type of this name, not the real one: only what this project calls. The
 * stand-in server (standin.StandInServer) implements it.
 */
public interface Server {

    String getName();

    String getVersion();

    boolean getOnlineMode();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    Collection<? extends Player> getOnlinePlayers();

    @Nullable Player getPlayer(UUID id);

    @Nullable Player getPlayer(String name);

    @Nullable Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    @Nullable OfflinePlayer getOfflinePlayerIfCached(String name);

    @Nullable Entity getEntity(UUID id);

    List<World> getWorlds();

    @Nullable World getWorld(String name);

    @Nullable World getWorld(UUID id);

    @Nullable World getWorld(NamespacedKey key);

    @Nullable World createWorld(WorldCreator creator);

    boolean unloadWorld(World world, boolean save);

    File getWorldContainer();

    Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title);

    ItemFactory getItemFactory();

    ScoreboardManager getScoreboardManager();

    BlockData createBlockData(String data);

    BlockData createBlockData(Material material);

    PlayerProfile createProfile(@Nullable UUID id, @Nullable String name);

    boolean addRecipe(Recipe recipe);

    boolean removeRecipe(NamespacedKey key);

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    int getCurrentTick();

    int getViewDistance();

    int getSimulationDistance();

    boolean isPrimaryThread();

    boolean isStopping();

    Component motd();

    void motd(Component motd);
}
