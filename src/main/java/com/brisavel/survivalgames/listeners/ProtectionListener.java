/*
 * Each handler reads the player's game through the plugin's user record. ruledGame adds the
 * build-mode exemption and isIdle the spectator and state check, so onBreak and onPlace share one
 * rule before asking a round game about the block. Container opens in a survival game call
 * fillContainer unless the block is a supply drop. Lobby items are recognised by their ids through
 * Items.is, whether or not the player is in a game. They trigger menus or commands on right-click
 * and are kept from being dropped, clicked or swapped.
 */
package com.brisavel.survivalgames.listeners;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.commands.CommandGame;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.Menus;
import com.brisavel.survivalgames.game.Rewards;
import com.brisavel.survivalgames.game.RoundGame;
import com.brisavel.survivalgames.game.SurvivalGame;
import com.brisavel.survivalgames.lib.Items;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * The rules of games and their lobbies: who may break and place blocks, loot
 * containers filled on first open, the lobby hotbar items and harmless reward
 * fireworks. Players in build mode are exempt from the block rules.
 */
public class ProtectionListener implements Listener {

    /**
     * Ids of the hotbar items guarded from drops, clicks and swaps; onInteract gives each one its
     * action.
     */
    private static final List<String> LOBBY_ITEMS = List.of(Items.TEAMS, Items.KITS, Items.VOTE, Items.START, Items.LEAVE);

    private final SurvivalGames plugin;

    public ProtectionListener(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    /** The player's game if the game's rules apply to them (not in build mode), else null. */
    @Nullable
    private Game ruledGame(Player player) {
        return this.plugin.getBuildMode().isBuilding(player) ? null : this.plugin.getUser(player).getGame();
    }

    /** Whether the player may change nothing: a spectator, or the game is not running. */
    private boolean isIdle(Player player, Game game) {
        return this.plugin.getUser(player).isSpectator() || game.getState() != GameState.RUNNING;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Game game = ruledGame(e.getPlayer());
        if (game == null) return;
        // mayBreak is asked last, since it forgets a placed block it allows to break.
        if (isIdle(e.getPlayer(), game) || (game instanceof RoundGame round && !round.mayBreak(e.getBlock()))) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Game game = ruledGame(e.getPlayer());
        if (game == null) return;
        // Same order as onBreak: isIdle comes first, so a round game is only asked about a block
        // when the player may build at all.
        if (isIdle(e.getPlayer(), game) || (game instanceof RoundGame round && !round.mayPlace(e.getBlockPlaced()))) {
            e.setCancelled(true);
        }
    }

    /**
     * HIGHEST runs after lower-priority listeners, and ignoreCancelled skips opens that another
     * listener cancelled, so a refused open fills nothing.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent e) {
        if (!(e.getPlayer() instanceof Player player)) return;
        Location location = e.getInventory().getLocation();
        // Inventories without a location, such as virtual menus, are skipped, as are players
        // outside a survival game and spectators.
        if (location == null || !(this.plugin.getUser(player).getGame() instanceof SurvivalGame game)
                || this.plugin.getUser(player).isSpectator()) return;
        Block block = location.getBlock();
        // Supply drops come filled with their own loot.
        if (SurvivalGame.isLootContainer(block.getType()) && !this.plugin.getSupplyDrop().isDrop(block)) {
            // Called on every open; whether a container is filled only once is left to
            // fillContainer.
            game.fillContainer(e.getInventory());
        }
    }

    /**
     * Not marked ignoreCancelled, since a right-click in the air with an item reaches listeners
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent e) {
        // Only the main hand counts, so the off-hand event for the same click doesn't trigger the
        // item again.
        if (e.getHand() != EquipmentSlot.HAND || !isLobbyItem(e.getItem())) return;
        // Cancelled for every action, including left clicks, so a lobby item never breaks or uses
        // a block.
        e.setCancelled(true);
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = e.getPlayer();
        Game game = this.plugin.getUser(player).getGame();
        // Outside a game the item does nothing beyond the cancel.
        if (game == null) return;
        ItemStack item = e.getItem();
        if (Items.is(item, Items.TEAMS)) {
            Menus.openTeams(player, game);
        } else if (Items.is(item, Items.KITS)) {
            Menus.openKits(player, game);
        } else if (Items.is(item, Items.VOTE) && game instanceof SurvivalGame survivalGame) {
            Menus.openVoting(player, survivalGame);
        } else if (Items.is(item, Items.START)) {
            CommandGame.start(player, game, false);
        } else if (Items.is(item, Items.LEAVE)) {
            // Leaving runs the command as if the player had typed /sg leave.
            this.plugin.getCommandManager().run(player, "sg leave");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        if (isLobbyItem(e.getItemDrop().getItemStack())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        // A number-key press swaps the clicked slot with a hotbar slot; getHotbarButton is -1
        // otherwise. Both the clicked item and the hotbar item are checked, so a lobby item can't
        // be moved either way.
        ItemStack swapped = e.getHotbarButton() < 0 ? null : e.getWhoClicked().getInventory().getItem(e.getHotbarButton());
        if (isLobbyItem(e.getCurrentItem()) || isLobbyItem(swapped)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFirework(EntityDamageByEntityEvent e) {
        // Reward fireworks deal no damage to any entity they hit.
        if (Rewards.isRewardFirework(e.getDamager())) e.setCancelled(true);
    }

    private static boolean isLobbyItem(@Nullable ItemStack item) {
        // item may be null for an empty hand or slot and is passed to Items.is as it is.
        return LOBBY_ITEMS.stream().anyMatch(id -> Items.is(item, id));
    }
}
