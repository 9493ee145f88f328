/*
 * Lets a team claim a container during a running game by writing [lock] on a sign attached to it.
 * The sign handler rewrites the sign text at once. A scheduled task then stores the team key in
 * the sign's persistent data and waxes the sign. getLock() finds a lock by checking the neighbours
 * of each chest half for such a sign that is really attached to that half. The open, break,
 * explosion and hopper listeners all rely on that lookup, and hasAccess() lets through only
 * players of the owning team or players in build mode.
 */
package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.lib.Items;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Locked chests: a sign attached to a container with the text [lock]
 * claims it for the sign-writer's team. Only members of that team (and
 * players in build mode) may open the chest or break it.
 */
public class ChestLock extends GameModule implements Listener {

    public static final String MODULE = "chest-lock";

    /**
     * A lock sign can hang on any of the four sides or stand on top, so only these neighbours are
     * checked.
     */
    private static final BlockFace[] SIGN_FACES = {
            BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP };

    /**
     * This key is where a lock sign stores the owning team's key.
     */
    private final NamespacedKey lockKey = Items.key("lock");

    public ChestLock(SurvivalGames plugin) {
        super(plugin, MODULE);
    }

    @Nullable
    private Game getGame(Block block) {
        Game game = plugin.getGameManager().getGame(block.getWorld());
        // Outside worlds that host a game with this module enabled, the result is null and the
        // sign handler does nothing.
        return isEnabled(game) ? game : null;
    }

    /** The block a sign is attached to, or null if the block is not a sign. */
    @Nullable
    private static Block getAttachedBlock(Block sign) {
        BlockData data = sign.getBlockData();
        if (data instanceof WallSign wallSign) {
            // A wall sign faces away from the block it hangs on, so the opposite face points to
            // that block.
            return sign.getRelative(wallSign.getFacing().getOppositeFace());
        }
        if (data instanceof Sign) {
            return sign.getRelative(BlockFace.DOWN); // ground sign
        }
        return null;
    }

    /** Team of a lock sign, or null if it is not a lock sign. */
    @Nullable
    private String getLockTeam(Block block) {
        // Returns null for anything that is not a sign, and for ordinary signs that lack the lock
        // key.
        if (!(block.getState(false) instanceof org.bukkit.block.Sign sign)) return null;
        return sign.getPersistentDataContainer().get(lockKey, PersistentDataType.STRING);
    }

    /** Both parts of a (double) chest. */
    private static List<Block> getParts(Block container) {
        List<Block> parts = new ArrayList<>();
        parts.add(container);
        // For a double chest, the other half is added by skipping the side equal to the given
        // block. A sign on either half therefore locks the whole chest.
        if (container.getState(false) instanceof Chest chest
                && chest.getInventory().getHolder() instanceof DoubleChest dc) {
            for (InventoryHolder holder : new InventoryHolder[]{dc.getLeftSide(), dc.getRightSide()}) {
                if (holder instanceof Chest part && !part.getBlock().equals(container)) {
                    parts.add(part.getBlock());
                }
            }
        }
        return parts;
    }

    /** Lock team of a container, or null if the container is not locked. */
    @Nullable
    public String getLock(Block container) {
        // Non-containers are never locked, so for sign blocks getLockOfBlock relies on
        // getLockTeam.
        if (!(container.getState(false) instanceof Container)) return null;
        for (Block part : getParts(container)) {
            for (BlockFace face : SIGN_FACES) {
                Block sign = part.getRelative(face);
                String team = getLockTeam(sign);
                // only accepted when the sign is really attached to the chest
                if (team != null && part.equals(getAttachedBlock(sign))) return team;
            }
        }
        return null;
    }

    private boolean hasAccess(Player player, @Nullable String lock) {
        // Build mode bypasses every lock, and a null lock means the block is open to all.
        if (lock == null || plugin.getBuildMode().isBuilding(player)) return true;
        Game game = plugin.getUser(player).getGame();
        GameTeam team = game == null ? null : game.getTeam(player.getUniqueId());
        // The check compares team keys, which is what the sign stores. Players not in a game or
        // without a team are denied.
        return team != null && team.getKey().equals(lock);
    }

    /** Lock team of a lock sign or of a locked container, or null. */
    @Nullable
    private String getLockOfBlock(Block block) {
        String team = getLockTeam(block);
        // Covers both the sign itself and the container it guards, so break and explosion
        // protection apply to each.
        return team != null ? team : getLock(block);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent e) {
        var firstLine = e.line(0);
        // The match ignores case and surrounding spaces, so " [LOCK] " also works. Any other text
        // is left untouched.
        if (firstLine == null || !I.plain(firstLine).trim().equalsIgnoreCase("[lock]")) return;
        Game game = getGame(e.getBlock());
        if (game == null) return;
        Player player = e.getPlayer();
        GameTeam team = game.getTeam(player.getUniqueId());
        // The writer must be on a team in this game, the game must be running, and it must be the
        // writer's current game.
        if (game.getState() != GameState.RUNNING || team == null
                || plugin.getUser(player).getGame() != game) {
            player.sendMessage(I.prefixed(player, LangText.LOCK_ONLY_INGAME));
            return;
        }
        Block container = getAttachedBlock(e.getBlock());
        if (container == null || !(container.getState(false) instanceof Container)) {
            player.sendMessage(I.prefixed(player, LangText.LOCK_NO_CONTAINER));
            return;
        }
        // Only this rejection cancels the change. The other rejections keep the typed text, but
        // without the stored key such a sign locks nothing.
        if (getLock(container) != null) {
            player.sendMessage(I.prefixed(player, LangText.LOCK_ALREADY_LOCKED));
            e.setCancelled(true);
            return;
        }
        // Only the visible lines change here. The lock itself exists once the task below has
        // stored the key.
        e.line(0, Component.text("[Locked]", NamedTextColor.DARK_RED));
        e.line(1, team.getDisplayName());
        Block block = e.getBlock();
        // The key is written in a later task, after the event has applied its lines. The block is
        // checked again because it may no longer be a sign by then. The team captured now is the
        // one stored.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (block.getState() instanceof org.bukkit.block.Sign sign) {
                sign.getPersistentDataContainer().set(lockKey, PersistentDataType.STRING, team.getKey());
                sign.setWaxed(true); // keep players from overwriting the sign
                sign.update();
            }
        });
        player.sendMessage(I.prefixed(player, LangText.LOCK_CREATED, team.getDisplayName()));
        plugin.getUsageStats().used(UsageStats.Feature.CHEST_LOCK);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent e) {
        if (!(e.getPlayer() instanceof Player player)) return;
        // For a double chest, getBlock gives the left half, and getLock still covers both halves
        // through getParts.
        Block block = getBlock(e.getInventory().getHolder());
        if (block == null || hasAccess(player, getLock(block))) return;
        e.setCancelled(true);
        player.sendMessage(I.prefixed(player, LangText.LOCK_NO_ACCESS));
    }

    @Nullable
    private static Block getBlock(@Nullable InventoryHolder holder) {
        if (holder instanceof DoubleChest dc && dc.getLeftSide() instanceof Chest left) {
            return left.getBlock();
        }
        // Single containers hold their inventory as a block state. Other holders give null and are
        // never checked.
        return holder instanceof BlockState state ? state.getBlock() : null;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // Breaking the lock sign is guarded as well, so outsiders cannot remove a lock by breaking
        // its sign.
        if (hasAccess(e.getPlayer(), getLockOfBlock(e.getBlock()))) return;
        e.setCancelled(true);
        e.getPlayer().sendMessage(I.prefixed(e.getPlayer(), LangText.LOCK_NO_ACCESS));
    }

    /** Explosions must not destroy locked containers or lock signs. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) {
        // Removing blocks from the list keeps them intact while the rest of the explosion goes
        // ahead.
        e.blockList().removeIf(block -> getLockOfBlock(block) != null);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) {
        e.blockList().removeIf(block -> getLockOfBlock(block) != null);
    }

    /** Hoppers must not pull items out of locked containers. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent e) {
        // Only the source is checked, so hoppers may still move items into a locked container.
        Block source = getBlock(e.getSource().getHolder(false));
        if (source != null && getLock(source) != null) e.setCancelled(true);
    }
}
