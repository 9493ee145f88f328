/*
 * Registers a craftable chest item that, right-clicked in hand by a non-spectator in a running
 * game, opens an inventory stored under a per-player or per-team key. Everyone opening the same
 * key shares one Holder from the open map, and so one live inventory. Contents are
 * Base64-serialized into the game's backpack map on every close and when a game's holders are
 * flushed. The handlers cancel placing the item and moving a backpack into a backpack by click,
 * shift-click, number key or drag.
 */
package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.lib.Items;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A craftable item that opens a personal inventory during the game.
 *
 * With the type set to "team", team members share one backpack per team.
 */
public class Backpack extends GameModule implements Listener {

	public static final String MODULE = "backpack";

	/**
	 * Pairs a game with a storage key, so the same key in two games gets separate holders; record
	 * equality lets computeIfAbsent find an existing holder.
	 */
	private record Key(Game game, String key) {
	}

	private final NamespacedKey recipeKey;
	/**
	 * Holders with a live inventory; an entry leaves when its last viewer closes, when closeAll
	 * flushes its game, or when delete drops a team backpack.
	 */
	private final Map<Key, Holder> open = new HashMap<>();

	public Backpack(SurvivalGames plugin) {
		super(plugin, MODULE);
		recipeKey = new NamespacedKey(plugin, MODULE);
		// The recipe is only registered if the module is enabled at construction; removeRecipe
		// uses the same key.
		if (config().getBoolean("enabled")) {
			ShapedRecipe recipe = new ShapedRecipe(recipeKey, createItem());
			recipe.shape("LLL", "LCL", "LDL");
			recipe.setIngredient('L', Material.LEATHER);
			recipe.setIngredient('C', Material.CHEST);
			recipe.setIngredient('D', Material.DIAMOND);
			Bukkit.addRecipe(recipe);
		}
	}

	public void removeRecipe() {
		Bukkit.removeRecipe(recipeKey);
	}

	public static ItemStack createItem() {
		return Items.create(Material.CHEST, I.i18n(LangText.ITEM_BACKPACK), I.itemLines(LangText.ITEM_BACKPACK_LORE), "backpack");
	}

	/**
	 * Contents are stored Base64-serialized in {@link Game#getBackpacks()}.
	 */
	private final class Holder implements InventoryHolder {

		private final Key key;
		private final Inventory inventory;

		private Holder(Key key) {
			this.key = key;
			// Rows are clamped to 1..6, so the size is 9 to 54 slots; for example, rows 0 gives 9
			// slots and rows 8 gives 54.
			int rows = Math.clamp(config().getInt("rows"), 1, 6);
			this.inventory = Bukkit.createInventory(this, rows * 9, I.i18n(LangText.GUI_BACKPACK));
			String saved = key.game().getBackpacks().get(key.key());
			if (saved != null) {
				try {
					ItemStack[] items = ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(saved));
					// Arrays.copyOf fits the saved array to the current size, padding with nulls
					// or cutting off extra slots, so a changed row count still loads.
					inventory.setContents(Arrays.copyOf(items, inventory.getSize()));
				} catch (RuntimeException e) {
					// A bad Base64 string or unreadable item data leaves the backpack empty
					// instead of failing the open.
					Debug.warn("Couldn't load the backpack '" + key.key() + "'", e);
				}
			}
		}

		private void save() {
			ItemStack[] contents = Arrays.stream(inventory.getContents())
				.map(item -> item == null ? ItemStack.empty() : item)
				.toArray(ItemStack[]::new);
			key.game().getBackpacks().put(key.key(), Base64.getEncoder().encodeToString(ItemStack.serializeItemsAsBytes(contents)));
		}

		@Override
		public @NotNull Inventory getInventory() {
			return inventory;
		}
	}

	private static String inventoryKey(Game game, Player player, ConfigurationSection config) {
		GameTeam team = game.getTeam(player.getUniqueId());
		// Team storage applies only when the player has a team; otherwise the key is per player,
		// such as "team." plus the team key versus "player." plus the UUID.
		if (team != null && "team".equalsIgnoreCase(config.getString("type"))) {
			return "team." + team.getKey();
		}
		return "player." + player.getUniqueId();
	}

	public void open(Game game, Player player) {
		// Reusing an open holder means teammates viewing at once edit the same slots rather than
		// separate loaded copies.
		Holder holder = open.computeIfAbsent(new Key(game, inventoryKey(game, player, config())), Holder::new);
		player.openInventory(holder.getInventory());
		plugin.getUsageStats().used(UsageStats.Feature.BACKPACK);
		player.playSound(player, Sound.ITEM_ARMOR_EQUIP_LEATHER, 1, 1);
	}

	/**
	 * Clears and removes a team's backpack.
	 */
	public void delete(Game game, GameTeam team) {
		Key key = new Key(game, "team." + team.getKey());
		Holder holder = open.remove(key);
		if (holder != null) {
			// The contents are cleared before viewers are closed, so whatever they saw is
			// discarded.
			close(holder);
		}
		// This runs after closing, so the stored entry is gone even if a close handler saved the
		// backpack again.
		game.getBackpacks().remove(key.key());
	}

	public void closeAll(Game game) {
		// The matches are copied first because the loop removes entries from the open map.
		List<Holder> holders = new ArrayList<>(open.values().stream().filter(holder -> holder.key.game() == game).toList());
		for (Holder holder : holders) {
			holder.save();
			open.remove(holder.key);
			holder.getInventory().close();
		}
	}

	private static void close(Holder holder) {
		holder.getInventory().clear();
		holder.getInventory().close();
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onInteract(PlayerInteractEvent e) {
		// Only main-hand uses of the backpack item count, so off-hand events do not open it twice.
		if (e.getHand() != EquipmentSlot.HAND || !Items.is(e.getItem(), MODULE)) {
			return;
		}
		if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) {
			return;
		}
		// The event is cancelled before the checks, so even a refused use does not act as a normal
		// chest.
		e.setCancelled(true);
		Game game = plugin.getUser(e.getPlayer()).getGame();
		if (!isEnabled(game) || game.getState() != GameState.RUNNING || plugin.getUser(e.getPlayer()).isSpectator()) {
			e.getPlayer().sendMessage(I.prefixed(e.getPlayer(), LangText.BACKPACK_ONLY_INGAME));
			return;
		}
		open(game, e.getPlayer());
	}

	@EventHandler(ignoreCancelled = true)
	public void onPlace(BlockPlaceEvent e) {
		if (Items.is(e.getItemInHand(), MODULE)) {
			e.setCancelled(true);
		}
	}

	@EventHandler
	public void onClose(InventoryCloseEvent e) {
		if (!(e.getInventory().getHolder() instanceof Holder holder)) {
			return;
		}
		holder.save();
		// The closing player is still counted as a viewer here, so a size of 1 means the last
		// viewer left.
		if (e.getInventory().getViewers().size() <= 1) {
			open.remove(holder.key);
		}
	}

	@EventHandler(ignoreCancelled = true)
	public void onClick(InventoryClickEvent e) {
		if (!(e.getView().getTopInventory().getHolder() instanceof Holder)) {
			return;
		}
		// Keeps a backpack from being put into a backpack
		boolean intoBackpack = e.getClickedInventory() == e.getView().getTopInventory()
			? Items.is(e.getCursor(), MODULE) || hotbarItemIsBackpack(e)
			: e.isShiftClick() && Items.is(e.getCurrentItem(), MODULE);
		if (intoBackpack) {
			e.setCancelled(true);
		}
	}

	private static boolean hotbarItemIsBackpack(InventoryClickEvent e) {
		// A value below zero means no number key was used for this click.
		if (e.getHotbarButton() < 0) {
			return false;
		}
		@Nullable
		ItemStack item = e.getWhoClicked().getInventory().getItem(e.getHotbarButton());
		return Items.is(item, MODULE);
	}

	@EventHandler(ignoreCancelled = true)
	public void onDrag(InventoryDragEvent e) {
		// Any drag that starts with a backpack on the cursor is cancelled, even across bottom
		// slots only.
		if (e.getView().getTopInventory().getHolder() instanceof Holder && Items.is(e.getOldCursor(), MODULE)) {
			e.setCancelled(true);
		}
	}

}
