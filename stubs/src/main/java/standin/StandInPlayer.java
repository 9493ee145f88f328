/*
 * Lets a script act as a player (clicks, use, hits, eating, breaking, placing, signs, drops): each
 * action fires the Bukkit events a real client's action would, then applies a simplified outcome
 * itself.
 */
package standin;

import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Stand-in server part, not the real server: an offline-mode player. What the player is shown (messages,
 * titles, action bars, opened inventories) is printed and kept in {@link #messages()}. Ops have every
 * permission, others those in {@link #permissions()}. A dead player respawns at once.
 */
public class StandInPlayer extends StandInLivingEntity implements Player {

    private final String name;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final List<String> messages = new ArrayList<>();
    private final List<String> links = new ArrayList<>();
    private final Set<String> permissions = new HashSet<>();
    private final Set<UUID> hidden = new HashSet<>();
    private final long joined = System.currentTimeMillis();
    private boolean op;
    private InventoryView open = StandInInventoryView.crafting(this);
    private GameMode gameMode = GameMode.SURVIVAL;
    private Scoreboard scoreboard;
    private Entity spectatorTarget;
    private Component playerListName;
    private int foodLevel = 20;
    private float saturation = 5;
    private float exhaustion;
    private int level;
    private float exp;
    private boolean bedrock;

    public StandInPlayer(String name, boolean op) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name,
                Bukkit.getWorlds().get(0).getSpawnLocation(), null);
        this.name = name;
        this.op = op;
    }

    /** Everything this player was shown, oldest first. */
    public List<String> messages() {
        return List.copyOf(messages);
    }

    /** The permissions given to this player (ops have all). */
    public Set<String> permissions() {
        return permissions;
    }

    private void show(String text) {
        messages.add(text);
        StandInServer.get().print(name, text);
    }

    private static void call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Component displayName() {
        return Component.text(name);
    }

    @Override
    public Component playerListName() {
        return playerListName == null ? displayName() : playerListName;
    }

    @Override
    public void playerListName(Component name) {
        playerListName = name;
    }

    @Override
    public void sendMessage(Component message) {
        addLinks(message);
        show(plain(message));
    }

    private void addLinks(Component text) {
        ClickEvent click = text.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) links.add(click.value());
        text.children().forEach(this::addLinks);
    }

    /** Clicks the newest chat text that runs a command containing {@code text}: runs that command. */
    public void clickLink(String text) {
        for (int i = links.size() - 1; i >= 0; i--) {
            if (links.get(i).contains(text)) {
                StandInServer.get().playerCommand(this, links.get(i));
                return;
            }
        }
        throw new IllegalArgumentException(name + " was shown no link to a command with \"" + text + "\"");
    }

    @Override
    public void sendActionBar(Component message) {
        show("action bar: " + plain(message));
    }

    @Override
    public void showTitle(Title title) {
        show("title: " + plain(title.title()) + " / " + plain(title.subtitle()));
    }

    @Override
    public void kick(Component message) {
        show("kicked: " + plain(message));
        if (isOnline()) StandInServer.get().quit(name);
    }

    @Override
    public boolean hasPermission(String name) {
        // Ops pass every check here, and no permission can be set to false; on Paper an op lacks
        // permissions whose default is false or NOT_OP, and an explicit false denies.
        return op || permissions.contains(name) || StandInServer.get().isDefaultPermission(name);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    @Override
    public boolean isValid() {
        return isOnline() && !isDead();
    }

    @Override
    public Player getPlayer() {
        return this;
    }

    /** Now while online, else when this player joined. */
    @Override
    public long getLastSeen() {
        return isOnline() ? System.currentTimeMillis() : joined;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return Bukkit.createProfile(getUniqueId(), name);
    }

    @Override
    public int getPing() {
        // Always 0; Paper reports the measured latency of the client connection.
        return 0;
    }

    /** Fires the teleport event; a teleport closes an open inventory. */
    @Override
    public boolean teleport(Location to) {
        if (isDead()) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        call(event);
        if (event.isCancelled()) return false;
        closeInventory();
        moveTo(event.getTo());
        return true;
    }

    /** Walks to a spot: fires the move event, whose listeners may change or cancel it. */
    public boolean move(Location to) {
        if (isDead()) return false;
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        call(event);
        if (event.isCancelled()) return false;
        moveTo(event.getTo());
        return true;
    }

    private void moveTo(Location to) {
        World from = getWorld();
        location = to.clone();
        if (from != location.getWorld()) call(new PlayerChangedWorldEvent(this, from));
    }

    @Override
    protected boolean ignoresDamage() {
        return super.ignoresDamage() || gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR;
    }

    /** Fires the death event, drops the inventory unless kept, then respawns. */
    @Override
    protected void die() {
        dead = true;
        List<ItemStack> drops = new ArrayList<>(Arrays.stream(inventory.getContents())
                .filter(item -> item != null && !item.isEmpty()).toList());
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0, Component.text(name + " died"));
        call(event);
        if (!event.getKeepInventory()) {
            inventory.clear();
            // Level and experience are kept or lost together with the inventory here; Paper
            // decides them by the event's separate keep-level flag.
            level = 0;
            exp = 0;
            drops.forEach(drop -> getWorld().dropItemNaturally(location, drop));
        }
        if (event.deathMessage() != null) StandInServer.get().broadcast(event.deathMessage());
        closeInventory();
        // Always the first world's spawn; bed and respawn anchor points are not looked at, unlike
        // on Paper.
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(this, Bukkit.getWorlds().get(0).getSpawnLocation(), false);
        call(respawn);
        dead = false;
        killer = null;
        effects.clear();
        setFireTicks(0);
        health = getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue();
        foodLevel = 20;
        saturation = 5;
        moveTo(respawn.getRespawnLocation());
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public EntityEquipment getEquipment() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return open;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        // The view's type is always CHEST, whatever kind of inventory is opened; on Paper the view
        // takes its type from the inventory.
        InventoryView view = new StandInInventoryView(inventory, this, InventoryType.CHEST);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        call(event);
        if (event.isCancelled()) return null;
        open = view;
        if (inventory instanceof StandInInventory opened) {
            opened.addViewer(this);
            show("opened: " + plain(opened.title()));
        }
        return view;
    }

    @Override
    public void closeInventory() {
        if (open.getType() == InventoryType.CRAFTING) return;
        call(new InventoryCloseEvent(open));
        // Cursor items that don't fit are lost here; Paper drops what the inventory can't take.
        if (!open.getCursor().isEmpty()) inventory.addItem(open.getCursor());
        if (open.getTopInventory() instanceof StandInInventory closed) closed.removeViewer(this);
        open = StandInInventoryView.crafting(this);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode != GameMode.SPECTATOR) setSpectatorTarget(null);
        gameMode = mode;
    }

    @Override
    public Entity getSpectatorTarget() {
        return spectatorTarget;
    }

    /** Only in spectator mode; stopping to follow an entity fires its event first. */
    @Override
    public void setSpectatorTarget(Entity entity) {
        if (Objects.equals(entity, spectatorTarget)) return;
        if (entity != null && gameMode != GameMode.SPECTATOR) {
            throw new IllegalArgumentException("Player must be in spectator mode");
        }
        if (spectatorTarget != null) {
            PlayerStopSpectatingEntityEvent event = new PlayerStopSpectatingEntityEvent(this, spectatorTarget);
            call(event);
            if (event.isCancelled()) return;
        }
        spectatorTarget = entity;
        if (entity != null) location = entity.getLocation();
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard == null ? Bukkit.getScoreboardManager().getMainScoreboard() : scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    @Override
    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        // The plugin argument is ignored, so one showPlayer call undoes hiding by every plugin;
        // Paper keeps a player hidden until each plugin that hid it shows it again.
        hidden.add(player.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        hidden.remove(player.getUniqueId());
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    @Override
    public float getExhaustion() {
        return exhaustion;
    }

    @Override
    public void setExhaustion(float value) {
        exhaustion = value;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    /** Whether this player joined from Bedrock (through floodgate). */
    public boolean isBedrock() {
        return bedrock;
    }

    public void setBedrock(boolean bedrock) {
        this.bedrock = bedrock;
    }

    /** Clicks a raw slot of the open view: the click event, then (unless cancelled) the plain move of items. */
    public void click(int rawSlot, ClickType type) {
        InventoryView view = open;
        Inventory clicked = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack here = clicked == null ? null : clicked.getItem(slot);
        ItemStack held = view.getCursor().isEmpty() ? null : view.getCursor().clone();
        InventoryAction action = type.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : here == null ? (held == null ? InventoryAction.NOTHING : InventoryAction.PLACE_ALL)
                : held == null ? InventoryAction.PICKUP_ALL : InventoryAction.SWAP_WITH_CURSOR;
        SlotType slotType = clicked == null ? SlotType.OUTSIDE
                : clicked == inventory && slot < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER;
        InventoryClickEvent event = new InventoryClickEvent(view, slotType, rawSlot, type, action);
        call(event);
        if (event.isCancelled() || clicked == null || here == null && held == null) return;
        if (type.isShiftClick()) {
            Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            if (here != null && view.getType() != InventoryType.CRAFTING) clicked.setItem(slot, other.addItem(here.clone()).get(0));
            return;
        }
        here = here == null ? null : here.clone();
        if (type == ClickType.RIGHT && held == null) {
            held = here.asQuantity((here.getAmount() + 1) / 2);
            here.setAmount(here.getAmount() - held.getAmount());
        } else if (held != null && (here == null || here.isSimilar(held))) {
            int there = here == null ? 0 : here.getAmount();
            int moved = Math.min(type == ClickType.RIGHT ? 1 : held.getAmount(), held.getMaxStackSize() - there);
            here = held.asQuantity(there + moved);
            held.setAmount(held.getAmount() - moved);
        } else {
            ItemStack swapped = here;
            here = held;
            held = swapped;
        }
        clicked.setItem(slot, here);
        view.setCursor(held == null || held.isEmpty() ? null : held);
    }

    /** Right-clicks the air (block null) or a block with the held item; then throws it (it lands at once on the ground below) or opens the container. */
    public void use(Block block) {
        ItemStack item = inventory.getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(this, block == null ? Action.RIGHT_CLICK_AIR
                : Action.RIGHT_CLICK_BLOCK, item.isEmpty() ? null : item, block, block == null ? null : BlockFace.UP,
                EquipmentSlot.HAND);
        call(event);
        if (event.isCancelled()) return;
        if (block != null && block.getState() instanceof Container container) {
            openInventory(container.getInventory());
        } else if (block == null && (item.getType() == Material.SNOWBALL || item.getType() == Material.ENDER_PEARL)) {
            // An ender pearl is thrown as a snowball too and never teleports the player, unlike in
            // the game.
            Snowball thrown = getWorld().spawn(getLocation().add(0, 1.5, 0), Snowball.class, shot -> {
                shot.setShooter(this);
                shot.setItem(item.asOne());
            });
            ProjectileLaunchEvent launch = new ProjectileLaunchEvent(thrown);
            call(launch);
            if (launch.isCancelled()) {
                thrown.remove();
                return;
            }
            useUp();
            call(new org.bukkit.event.entity.ProjectileHitEvent(thrown, null, getWorld().getHighestBlockAt(getLocation().getBlockX(), getLocation().getBlockZ()), BlockFace.UP));
            thrown.remove();
        }
    }

    /** One of the held item is used up, except in creative mode. */
    private void useUp() {
        ItemStack held = inventory.getItemInMainHand();
        if (gameMode != GameMode.CREATIVE) inventory.setItemInMainHand(held.asQuantity(held.getAmount() - 1));
    }

    /** A melee hit with the held item's damage. */
    public void hit(LivingEntity target) {
        Material type = inventory.getItemInMainHand().getType();
        String name = type.name();
        int tier = name.startsWith("NETHERITE") ? 4 : name.startsWith("DIAMOND") ? 3 : name.startsWith("IRON") ? 2
                : name.startsWith("STONE") ? 1 : 0;
        // Only swords, axes and the trident have their own damage; other tools hit for 1, and a
        // netherite axe gives 9 rather than the game's 10. Enchantments, critical hits and the
        // attack cooldown are left out.
        target.damage(name.endsWith("_SWORD") ? 4 + tier : name.endsWith("_AXE") ? Math.min(7 + 2 * tier, 9)
                : type == Material.TRIDENT ? 9 : 1, this);
    }

    /** Eats or drinks the held item: the consume event, then its food (a golden apple also its effects). */
    public void eat() {
        ItemStack item = inventory.getItemInMainHand();
        int food = switch (item.getType()) {
            case COOKED_BEEF, COOKED_PORKCHOP -> 8;
            case COOKED_CHICKEN, COOKED_MUTTON, COOKED_SALMON -> 6;
            case BREAD, COOKED_COD, COOKED_RABBIT -> 5;
            case APPLE, GOLDEN_APPLE -> 4;
            case BEEF, PORKCHOP, RABBIT -> 3;
            case CHICKEN, MUTTON, COD, SALMON -> 2;
            // A potion gives none of its effects and leaves no glass bottle here, unlike in the
            // game.
            case POTION -> 0;
            default -> throw new IllegalArgumentException(name + " holds nothing to eat: " + item);
        };
        PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(this, item, EquipmentSlot.HAND);
        call(event);
        if (event.isCancelled()) return;
        foodLevel = Math.min(20, foodLevel + food);
        // Every food gives 1.2 saturation per food point here; in the game it depends on the item,
        // for example 12.8 for cooked beef and 2.4 for an apple.
        saturation = Math.min(foodLevel, saturation + food * 1.2f);
        if (item.getType() == Material.GOLDEN_APPLE) {
            addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 1));
            addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 2400, 0));
        }
        useUp();
    }

    /** Breaks a block: the break event, then the block turns to air and drops its item (not in creative). */
    public void breakBlock(Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        call(event);
        if (event.isCancelled()) return;
        BlockState state = block.getState();
        block.setType(Material.AIR);
        // Apart from iron ore, a block drops itself, even where the game drops something else
        // (stone gives cobblestone) or nothing without the right tool.
        if (gameMode == GameMode.CREATIVE || !state.getType().isItem()) return;
        // iron ore drops raw iron, as on a real server
        Material mined = state.getType() == Material.IRON_ORE ? Material.RAW_IRON : state.getType();
        List<Item> drops = new ArrayList<>(List.of(getWorld().dropItemNaturally(block.getLocation(), ItemStack.of(mined))));
        BlockDropItemEvent drop = new BlockDropItemEvent(block, state, this, drops);
        call(drop);
        if (drop.isCancelled()) drops.forEach(Item::remove);
    }

    /** Places a block (from the hand when it holds one): set, then the place event, undone when cancelled. */
    public boolean place(Block block, Material type) {
        BlockState replaced = block.getState();
        ItemStack held = inventory.getItemInMainHand();
        block.setType(type);
        BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN),
                held.getType() == type ? held : ItemStack.of(type), this, true, EquipmentSlot.HAND);
        call(event);
        if (event.isCancelled()) block.setBlockData(replaced.getBlockData(), false);
        else if (held.getType() == type) useUp();
        return !event.isCancelled();
    }

    /** Writes a sign, placing one first where there is none: the sign change event, then its lines. */
    public void sign(Block block, List<Component> lines) {
        if (!(block.getState() instanceof Sign) && !place(block, Material.OAK_SIGN)) return;
        SignChangeEvent event = new SignChangeEvent(block, this, new ArrayList<>(lines));
        call(event);
        if (event.isCancelled()) return;
        SignSide side = ((Sign) block.getState()).getSide(Side.FRONT);
        for (int i = 0; i < lines.size(); i++) side.line(i, event.line(i));
    }

    /** Drops one of the held item: the drop event, which gives it back when cancelled. */
    public void drop() {
        ItemStack held = inventory.getItemInMainHand();
        if (held.isEmpty()) return;
        Item item = getWorld().dropItem(getLocation().add(0, 1.3, 0), held.asOne());
        inventory.setItemInMainHand(held.asQuantity(held.getAmount() - 1));
        PlayerDropItemEvent event = new PlayerDropItemEvent(this, item);
        call(event);
        if (event.isCancelled()) {
            item.remove();
            inventory.setItemInMainHand(held);
        }
    }

    /** Sounds, flight and the compass only show on a client. */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void playSound(Entity entity, Sound sound, float volume, float pitch) {
    }

    @Override
    public void setAllowFlight(boolean flight) {
    }

    @Override
    public void setFlying(boolean value) {
    }

    @Override
    public void setCompassTarget(Location location) {
    }

    /** No proxy is behind the stand-in server: the message is shown as its UTF strings, as BungeeCord's are. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!StandInServer.get().getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Channel not registered: " + channel);
        }
        StringBuilder text = new StringBuilder("plugin message " + channel + ":");
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(message))) {
            while (in.available() > 0) text.append(' ').append(in.readUTF());
        } catch (java.io.IOException ex) {
            text.append(" (").append(message.length).append(" bytes)");
        }
        show(text.toString());
    }
}
