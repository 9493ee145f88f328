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
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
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
        show(plain(message));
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
        return op || permissions.contains(name);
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
            level = 0;
            exp = 0;
            drops.forEach(drop -> getWorld().dropItemNaturally(location, drop));
        }
        if (event.deathMessage() != null) StandInServer.get().broadcast(event.deathMessage());
        closeInventory();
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

    /** No proxy is behind the stand-in server, so nobody receives plugin messages. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
    }
}
