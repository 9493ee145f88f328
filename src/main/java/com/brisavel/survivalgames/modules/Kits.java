package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.files.FileManager;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.user.GamePlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.Nullable;

/**
 * Kits: admin-defined loadouts players may choose in the lobby.
 * <p>
 * A {@code kit} is captured from the admin's own inventory. With the {@code permission} flag only
 * players with {@code sg.kit.<name>} (or {@code sg.admin}) may pick it. Optionally
 * {@code modules.kits.default} names the kit for participants who didn't pick one.
 * <p>
 * Kits are stored in {@code kits.yml} as a flat slot array: slots 0-35 storage, 36-39 armour,
 * 40 the offhand. Kits are only handed out when the module is active for the game and kits
 * exist at all — otherwise nothing changes for anyone.
 */
public class Kits extends GameModule {

    public static final String MODULE = "kits";

    public static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,16}");

    /** Player inventory contents, armour and offhand. */
    private static final int SLOTS = 41;

    private final File file;
    private final Map<String, Kit> kits = new LinkedHashMap<>();

    /**
     * {@code icon} represents the kit in menus; {@code items} are the 41 inventory slots.
     */
    public record Kit(String name, ItemStack icon, ItemStack[] items, boolean permission) {
        /** The permission that lets a player pick this kit; only used when {@link #permission} is set. */
        public String getPermission() {
            return "sg.kit." + name.toLowerCase(Locale.ROOT);
        }

        /** Whether the player may use the kit — public kits are open to everyone. */
        public boolean mayUse(Player player) {
            return !permission || player.hasPermission(getPermission()) || player.hasPermission("sg.admin");
        }
    }

    public Kits(SurvivalGames plugin) {
        super(plugin, MODULE);
        this.file = new File(FileManager.getPluginFolder(), "kits.yml");
        load();
    }

    private void load() {
        // Clearing first means a reload drops kits that are no longer in the file.
        kits.clear();
        YamlConfiguration file = YamlConfiguration.loadConfiguration(this.file);
        ConfigurationSection section = file.getConfigurationSection("kits");
        if (section == null) return;
        for (String name : section.getKeys(false)) {
            try {
                // Short arrays are padded with nulls to 41 slots so apply() can index every slot;
                // longer ones are cut to 41.
                ItemStack[] items = Arrays.copyOf(decode(section.getString(name + ".items")), SLOTS);
                ItemStack[] icon = decode(section.getString(name + ".icon"));
                // Keys are lowercased so lookups ignore case, while the Kit keeps the configured
                // casing for display and saving.
                kits.put(name.toLowerCase(Locale.ROOT), new Kit(name,
                        icon.length == 0 || icon[0] == null ? ItemStack.of(Material.CHEST) : icon[0],
                        items, section.getBoolean(name + ".permission")));
            } catch (RuntimeException e) {
                // A kit that fails to decode is skipped alone, so one bad entry doesn't stop the
                // others from loading.
                Debug.warn("Couldn't load the kit '" + name + "'", e);
            }
        }
    }

    private void save() {
        // A fresh configuration is written each time, so kits.yml always holds exactly the kits in
        // memory.
        YamlConfiguration file = new YamlConfiguration();
        for (Kit kit : kits.values()) {
            String path = "kits." + kit.name();
            file.set(path + ".icon", encode(new ItemStack[]{kit.icon()}));
            file.set(path + ".permission", kit.permission());
            file.set(path + ".items", encode(kit.items()));
        }
        try {
            file.save(this.file);
        } catch (IOException e) {
            Debug.warn("Couldn't save " + this.file, e);
        }
    }

    private static String encode(ItemStack[] items) {
        // Binary NBT serialization keeps enchantments, lore, dyed armour, … rather than flattening
        // a stack to its material.
        ItemStack[] safe = Arrays.stream(items)
                .map(item -> item == null ? ItemStack.empty() : item)
                .toArray(ItemStack[]::new);
        // Nulls were replaced by empty stacks before serializing, so every slot keeps its position
        // in the array.
        return Base64.getEncoder().encodeToString(ItemStack.serializeItemsAsBytes(safe));
    }

    private static ItemStack[] decode(@Nullable String base64) {
        // A missing key gives an empty array; load() then pads items to 41 nulls and falls back to
        // a chest icon.
        if (base64 == null) return new ItemStack[0];
        // Empty stacks come back as null, which apply() reads as a slot the kit leaves alone.
        return Arrays.stream(ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(base64)))
                .map(item -> item == null || item.isEmpty() ? null : item)
                .toArray(ItemStack[]::new);
    }

    /** Captures the admin's current inventory as a kit under the given name. */
    public Kit create(String name, Player player, boolean permission) {
        PlayerInventory inventory = player.getInventory();
        ItemStack[] items = new ItemStack[SLOTS];
        // Storage is 36 slots (0-35) and armour 4 (36-39), matching the slot layout that apply()
        // writes back by index.
        System.arraycopy(inventory.getStorageContents(), 0, items, 0, 36);
        System.arraycopy(inventory.getArmorContents(), 0, items, 36, 4);
        items[40] = inventory.getItemInOffHand();
        for (int i = 0; i < items.length; i++) {
            // Deep copies, so the kit is a snapshot and does not track the admin's inventory.
            items[i] = items[i] == null || items[i].isEmpty() ? null : items[i].clone();
        }
        ItemStack icon = inventory.getItemInMainHand();
        // The icon is a single item, so a stack of 64 in hand shows as one in menus.
        icon = icon.isEmpty() ? ItemStack.of(Material.CHEST) : icon.asOne();

        Kit kit = new Kit(name, icon, items, permission);
        // Creating a kit under an existing name, in any casing, replaces that kit.
        kits.put(name.toLowerCase(Locale.ROOT), kit);
        save();
        return kit;
    }

    public boolean delete(String name) {
        if (kits.remove(name.toLowerCase(Locale.ROOT)) == null) return false;
        save();
        return true;
    }

    @Nullable
    public Kit get(@Nullable String name) {
        return name == null ? null : kits.get(name.toLowerCase(Locale.ROOT));
    }

    public List<Kit> getKits() {
        return new ArrayList<>(kits.values());
    }

    /** Kits matter only for games where the module is active and at least one kit exists. */
    @Override
    public boolean isUsed(@Nullable Game game) {
        // Without any kits the module counts as unused even when enabled, so choose() and give()
        // do nothing.
        return game != null && !kits.isEmpty() && isEnabled(game);
    }

    /** Records the kit a player picked in the lobby; {@code null} clears the choice. */
    public void choose(Player player, Game game, @Nullable Kit kit) {
        Participant participant = game.getParticipant(player.getUniqueId());
        // Choices are only taken before the game runs, in the lobby or while starting.
        if (participant == null || !isUsed(game)
                || (game.getState() != GameState.LOBBY && game.getState() != GameState.STARTING)) {
            player.sendMessage(I.prefixed(player, LangText.KIT_NOT_NOW));
            return;
        }
        if (kit != null && !kit.mayUse(player)) {
            player.sendMessage(I.prefixed(player, LangText.KIT_NO_PERMISSION, kit.name()));
            return;
        }
        // Only the name is stored, so a kit deleted after being picked resolves to the default in
        // getKit().
        participant.setKit(kit == null ? null : kit.name());
        if (kit != null) plugin.getUsageStats().used(UsageStats.Feature.KIT);
        player.sendMessage(kit == null
                ? I.prefixed(player, LangText.KIT_NONE_CHOSEN)
                : I.prefixed(player, LangText.KIT_CHOSEN, kit.name()));
    }

    /** The kit a participant receives: his pick, else the configured default. */
    @Nullable
    public Kit getKit(Participant participant) {
        Kit kit = get(participant.getKit());
        if (kit != null) return kit;
        // The default is looked up by name too; an unknown or missing name gives null and no kit.
        return get(plugin.getFileManager().getConfigFile().getString("modules.kits.default"));
    }

    /** Hands every alive participant his kit. */
    public void give(Game game) {
        if (!isUsed(game)) return;
        for (GamePlayer player : game.getPlayers()) {
            Player bukkitPlayer = player.getPlayer();
            Participant participant = game.getParticipant(bukkitPlayer.getUniqueId());
            if (participant == null || !participant.isAlive()) continue;
            Kit kit = getKit(participant);
            // Permission is checked again at hand-out, since a player's rights or the default kit
            // may differ from the time of choosing.
            if (kit == null || !kit.mayUse(bukkitPlayer)) continue;
            apply(bukkitPlayer, kit);
        }
    }

    /**
     * Fills the slots a kit defines and moves whatever was in them to free slots, dropping what
     * doesn't fit. Slots the kit leaves empty keep what the player brought.
     */
    public static void apply(Player player, Kit kit) {
        PlayerInventory inventory = player.getInventory();
        var overflow = new java.util.ArrayList<ItemStack>();
        ItemStack[] items = kit.items();
        // Slot indices line up with PlayerInventory.setItem: 0-35 storage, 36-39 armour, 40
        // offhand.
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) continue;
            ItemStack previous = inventory.getItem(slot);
            if (previous != null && !previous.isEmpty()) {
                // Never overwrite the items a player brought — set them aside for inventory space.
                overflow.add(previous);
            }
            // Cloned so the stored kit is never changed by what the player does with the item.
            inventory.setItem(slot, items[slot].clone());
        }
        // Items that still don't fit after the kit is placed are dropped at the player's feet
        // rather than lost.
        inventory.addItem(overflow.toArray(ItemStack[]::new))
                .values().forEach(leftover -> player.getWorld().dropItem(player.getLocation(), leftover));
    }
}
