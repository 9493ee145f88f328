package com.brisavel.survivalgames.replay;

import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.user.GamePlayer;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.entity.ThrowableProjectile;
import org.bukkit.entity.Trident;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.Nullable;

/**
 * Samples a running game once per tick and reduces it to a stream of
 * {@link Action actions}. A player only yields an action when something about them
 * changed, and block changes are collected between samples rather than recorded
 * event by event.
 */
final class Recorder {

  /** Two samples closer than this are the same position. */
  private static final double MIN_MOVE_SQUARED = 1E-4;

  /** Yaw or pitch within a degree is the same look direction. */
  private static final float MIN_TURN = 1f;

  private final Game game;
  private final Recording recording;
  private final Map<UUID, Tracked> tracked = new HashMap<>();
  private final Map<Block, BlockData> changedBlocks = new LinkedHashMap<>();

  /** Projectiles in flight, keyed by the entity so their motion can be diffed. */
  private final Map<Projectile, Prop> props = new LinkedHashMap<>();

  private int tick;
  private int nextProp;
  private boolean idle = true;
  private boolean dirty;

  private double borderX;
  private double borderZ;
  private double borderSize = -1;
  private long skyTime = -1;
  private boolean storm;

  Recorder(Game game, Recording recording) {
    this.game = game;
    this.recording = recording;
    this.tick = recording.getTicks();
  }

  Game getGame() {
    return game;
  }

  Recording getRecording() {
    return recording;
  }

  /** Whether anything has been recorded since the last {@link #saved()}. */
  boolean isDirty() {
    return dirty;
  }

  /** Marks the recording as written to disk. */
  void saved() {
    dirty = false;
  }

  private void add(Action action) {
    recording.getActions().add(action);
    dirty = true;
  }

  /** Whether the recorder is sampling a game that is currently live. */
  boolean isActive() {
    return !idle;
  }

  /** Samples the game and appends any resulting actions; one match tick. */
  void tick() {
    List<Player> players = getPlayers();
    if (players.isEmpty() && tracked.isEmpty() && props.isEmpty()) {
      // Nobody to record: skip entirely so idle time costs no ticks.
      changedBlocks.clear(); // saplings and the like change the world with nobody there
      idle = true;
      return;
    }
    // Ticks advance only while something is recorded, and they continue from the recording's
    // stored count, so idle gaps leave no holes in the tick numbering.
    recording.setTicks(++tick);
    if (idle) {
      // A fresh clock and fresh dedup baselines: a sample against a stale value
      // would silently drop the first change after an idle gap.
      idle = false;
      add(new Action.Clock(tick, System.currentTimeMillis()));
      // Negative baselines can never match a real border size or sky time, so the next recordWorld
      // writes both again.
      borderSize = -1;
      skyTime = -1;
    }

    // Starts as a copy of everyone tracked. Each sampled player is struck off, so whatever remains
    // after the loop has left.
    Map<UUID, Tracked> gone = new HashMap<>(tracked);
    for (Player player : players) {
      gone.remove(player.getUniqueId());
      record(player);
    }
    // Whoever was tracked but is no longer sampled is despawned; they count as dead
    // only if they are still a participant who is no longer alive.
    gone.forEach((uuid, left) -> {
      tracked.remove(uuid);
      Participant participant = game.getParticipant(uuid);
      // A player who left while still alive, or who is no longer a participant, is despawned
      // without counting as dead.
      add(new Action.Despawn(tick, left.actor, participant != null && !participant.isAlive()));
    });
    recordBlocks();
    recordProps();
    // World state is sampled once every 20 recorded ticks. When counting starts from zero, the
    // first sample falls on tick 1, right after the clock.
    if (tick % 20 == 1) {
      recordWorld();
    }
  }

  /** Everyone worth watching: participants present in the game world while it is recorded. */
  private List<Player> getPlayers() {
    GameState state = game.getState();
    World world = game.getGameWorld().getWorld();
    // Outside RUNNING and ENDED the list is empty. Once nobody is tracked and no props are in
    // flight, the recorder goes idle.
    if (world == null || (state != GameState.RUNNING && state != GameState.ENDED)) {
      return List.of();
    }
    List<Player> players = new ArrayList<>();
    for (GamePlayer member : game.getPlayers()) {
      Player player = member.getPlayer();
      Participant participant = game.getParticipant(player.getUniqueId());
      if (participant == null || player.isDead() || !world.equals(player.getWorld())) {
        continue;
      }
      // While the game is running, only the living take part.
      if (state == GameState.RUNNING && !participant.isAlive()) {
        continue;
      }
      players.add(player);
    }
    return players;
  }

  private void record(Player player) {
    Location location = player.getLocation();
    Tracked state = tracked.get(player.getUniqueId());
    if (state == null) {
      // The snapshot is registered with the recording, and only the returned id is kept per
      // player.
      state = new Tracked(recording.actor(actor(player)));
      tracked.put(player.getUniqueId(), state);
      state.set(location);
      add(new Action.Spawn(tick, state.actor, location.getX(), location.getY(), location.getZ(),
          location.getYaw(), location.getPitch()));
    } else if (state.hasMoved(location)) {
      state.set(location);
      add(new Action.Move(tick, state.actor, location.getX(), location.getY(), location.getZ(),
          location.getYaw(), location.getPitch()));
    }

    String pose = player.getPose().name();
    boolean burning = player.getFireTicks() > 0;
    // Invisible either through the entity flag or through the potion effect.
    boolean invisible =
        player.isInvisible() || player.hasPotionEffect(PotionEffectType.INVISIBILITY);
    if (!pose.equals(state.pose) || burning != state.burning || invisible != state.invisible) {
      state.pose = pose;
      state.burning = burning;
      state.invisible = invisible;
      add(new Action.Pose(tick, state.actor, pose, burning, invisible));
    }

    EntityEquipment equipment = player.getEquipment();
    // Slot indices follow the order of Recording.SLOTS, both here and in the Equip actions.
    for (int slot = 0; slot < Recording.SLOTS.length; slot++) {
      ItemStack item = equipment.getItem(Recording.SLOTS[slot]);
      // An empty stack is stored as null, so the baseline and the Equip action agree on what
      // counts as empty.
      if (!looksLike(item, state.equipment[slot])) {
        boolean empty = item == null || item.isEmpty();
        // Clone: the entity owns its stack and keeps mutating it, which would
        // otherwise rewrite the comparison baseline.
        state.equipment[slot] = empty ? null : item.clone();
        add(new Action.Equip(tick, state.actor, slot, empty ? null : serialize(item)));
      }
    }

    float health = (float) player.getHealth();
    // Changes smaller than half a point are ignored. A drop from 20 to 19.6 records nothing, and a
    // later reading of 19.4 records.
    if (Math.abs(health - state.health) >= 0.5f) {
      state.health = health;
      add(new Action.Health(tick, state.actor, health));
    }
  }

  /** Snapshots how the player appears, so the replay never resolves a live profile. */
  private Recording.Actor actor(Player player) {
    GameTeam team = game.getTeam(player.getUniqueId());
    String skin = null;
    String signature = null;
    for (ProfileProperty property : player.getPlayerProfile().getProperties()) {
      // If a profile carries several textures properties, the last one read is used.
      if (property.getName().equals("textures")) {
        skin = property.getValue();
        signature = property.getSignature();
      }
    }
    return new Recording.Actor(
        player.getUniqueId(),
        player.getName(),
        team == null ? null : team.getName(),
        team == null ? null : NamedTextColor.NAMES.key(team.getColor()),
        skin,
        signature);
  }

  /**
   * Whether a replay renderer can tell two stacks apart. Deliberately coarse: only
   * the material and whether the stack is enchanted at all are compared, so wear on
   * an item does not record an {@link Action.Equip}.
   */
  private static boolean looksLike(@Nullable ItemStack item, @Nullable ItemStack other) {
    boolean empty = item == null || item.isEmpty();
    boolean otherEmpty = other == null || other.isEmpty();
    if (empty || otherEmpty) {
      return empty == otherEmpty;
    }
    return item.getType() == other.getType()
        && item.getEnchantments().isEmpty() == other.getEnchantments().isEmpty();
  }

  static byte[] serialize(ItemStack item) {
    return ItemStack.serializeItemsAsBytes(new ItemStack[] {item});
  }

  static @Nullable ItemStack deserialize(byte @Nullable [] item) {
    if (item == null || item.length == 0) {
      return null;
    }
    ItemStack[] items = ItemStack.deserializeItemsFromBytes(item);
    // An empty array, a null or empty first element, and empty input all come back as null,
    // matching how empty slots are stored.
    return items.length == 0 || items[0] == null || items[0].isEmpty() ? null : items[0];
  }

  private void recordBlocks() {
    if (changedBlocks.isEmpty()) {
      return;
    }
    changedBlocks.forEach(
        (block, before) -> {
          BlockData after = block.getBlockData();
          if (after.equals(before)) {
            return; // changed and changed back since the last sample
          }
          add(
              new Action.SetBlock(
                  tick,
                  block.getX(),
                  block.getY(),
                  block.getZ(),
                  // The same block state strings repeat across many blocks;
                  // intern them so they are shared in memory.
                  before.getAsString().intern(),
                  after.getAsString().intern()));
        });
    changedBlocks.clear();
  }

  private void recordProps() {
    var iterator = props.entrySet().iterator();
    while (iterator.hasNext()) {
      var entry = iterator.next();
      Prop prop = entry.getValue();
      // Projectiles that are no longer valid are dropped through the iterator, which is the only
      // safe way to remove entries while walking the map.
      if (!entry.getKey().isValid()) {
        iterator.remove();
        add(new Action.PropRemove(tick, prop.id));
        continue;
      }
      Location location = entry.getKey().getLocation();
      double dx = location.getX() - prop.x;
      double dy = location.getY() - prop.y;
      double dz = location.getZ() - prop.z;
      // The projectile must move more than 0.01 blocks in total to count. For example, a shift of
      // 0.005 on each axis gives 7.5E-5, which is below the threshold and is not recorded.
      if (dx * dx + dy * dy + dz * dz > MIN_MOVE_SQUARED) {
        prop.x = location.getX();
        prop.y = location.getY();
        prop.z = location.getZ();
        // Only the position is recorded, not the rotation.
        add(new Action.PropMove(tick, prop.id, prop.x, prop.y, prop.z));
      }
    }
  }

  private void recordWorld() {
    World world = game.getWorld();
    WorldBorder border = world.getWorldBorder();
    Location center = border.getCenter();
    double size = border.getSize();
    // Size is compared with a 0.01 tolerance while the centre is compared exactly. A border that
    // keeps shrinking therefore produces a Border action on each world sample.
    if (Math.abs(size - borderSize) > 0.01
        || center.getX() != borderX
        || center.getZ() != borderZ) {
      borderSize = size;
      borderX = center.getX();
      borderZ = center.getZ();
      add(new Action.Border(tick, borderX, borderZ, size));
    }
    long time = world.getTime();
    boolean storm = world.hasStorm();
    // Sky time is only rewritten when it has moved 100 ticks or more, or when the storm state
    // flips. Ordinary day progress therefore yields a Sky action about every 100 game ticks, not
    // on every sample.
    if (skyTime < 0 || storm != this.storm || Math.abs(time - skyTime) >= 100) {
      skyTime = time;
      this.storm = storm;
      add(new Action.Sky(tick, time, storm));
    }
  }

  /** Registers an arm swing of a tracked player. */
  void swing(Player player, boolean offHand) {
    Tracked state = tracked.get(player.getUniqueId());
    if (state != null) {
      add(new Action.Swing(tick, state.actor, offHand));
    }
  }

  /** Registers that an actor took damage. */
  void hurt(Player player) {
    Tracked state = tracked.get(player.getUniqueId());
    if (state != null) {
      add(new Action.Hurt(tick, state.actor));
    }
  }

  /**
   * Registers that an actor died and stops tracking them; if they are sampled again
   * later they get a new spawn.
   */
  void death(Player player) {
    // Removing the player here keeps the next tick's gone check from adding a second despawn for
    // the same death.
    Tracked state = tracked.remove(player.getUniqueId());
    if (state != null) {
      add(new Action.Despawn(tick, state.actor, true));
    }
  }

  /**
   * Remembers the state a block changed from. Several changes between two samples
   * collapse into one entry per block that keeps the state before the first change.
   */
  void block(Block block, BlockData before) {
    // While idle nothing is recorded, so changes made outside live recording never reach a replay.
    if (!idle) {
      // The first recorded state wins. Later changes to the same block before the next sample keep
      // the original before state, so one SetBlock spans the whole interval.
      changedBlocks.putIfAbsent(block, before);
    }
  }

  void message(Component message) {
    if (!idle) {
      // Stored as JSON so the formatting is kept.
      add(new Action.Message(tick, GsonComponentSerializer.gson().serialize(message)));
    }
  }

  void lightning(Location location) {
    if (!idle) {
      add(new Action.Lightning(tick, location.getX(), location.getY(), location.getZ()));
    }
  }

  /**
   * Registers a projectile launched by a tracked player. Only its flight is
   * recorded; what it changes on landing shows up among the block changes.
   */
  void launch(Player shooter, Projectile projectile) {
    ItemStack item = getItem(projectile);
    // Projectiles from untracked shooters, or of kinds with no item to draw, are never tracked.
    // They get no spawn and no remove.
    if (item == null || !tracked.containsKey(shooter.getUniqueId())) {
      return;
    }
    Location location = projectile.getLocation();
    // Prop ids only grow and are never reused by this recorder, so a replay can tell apart props
    // that overlap in time.
    Prop prop = new Prop(nextProp++, location);
    props.put(projectile, prop);
    add(new Action.PropSpawn(tick, prop.id, serialize(item), prop.x, prop.y, prop.z));
  }

  /**
   * The item to draw for a projectile. Tridents and spectral arrows are matched
   * before the general arrow case they would otherwise fall into.
   */
  private static @Nullable ItemStack getItem(Projectile projectile) {
    // Case order matters because a trident and a spectral arrow are also AbstractArrows. Any case
    // placed below the AbstractArrow case would never match them.
    return switch (projectile) {
      case Trident ignored -> ItemStack.of(Material.TRIDENT);
      case ThrowableProjectile thrown -> thrown.getItem();
      case SpectralArrow ignored -> ItemStack.of(Material.SPECTRAL_ARROW);
      case AbstractArrow ignored -> ItemStack.of(Material.ARROW);
      case Firework ignored -> ItemStack.of(Material.FIREWORK_ROCKET);
      default -> null; // other projectiles are not recorded
    };
  }

  /** Closes every open actor and prop and stores the winner, if any. */
  void finish() {
    // Open actors are closed as not dead, because the game ended rather than killing them.
    tracked.forEach(
        (uuid, state) -> add(new Action.Despawn(tick, state.actor, false)));
    tracked.clear();
    props.values().forEach(prop -> add(new Action.PropRemove(tick, prop.id)));
    props.clear();
    changedBlocks.clear();
    // From here on, block changes, messages and lightning are ignored until a tick finds someone
    // to record again.
    idle = true;
    if (game.getWinner() != null) {
      recording.setWinner(game.getWinner());
    }
  }

  /** The player's standing as of their last sample, for deciding what changed. */
  private static final class Tracked {
    private final int actor;
    private final ItemStack[] equipment = new ItemStack[Recording.SLOTS.length];
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private @Nullable String pose;
    private boolean burning;
    private boolean invisible;
    /**
     * A health of -1 differs from any real health by at least 0.5, so the first sample always
     * records a Health action.
     */
    private float health = -1;

    Tracked(int actor) {
      this.actor = actor;
    }

    boolean hasMoved(Location location) {
      double dx = location.getX() - x;
      double dy = location.getY() - y;
      double dz = location.getZ() - z;
      // Position uses the same 0.01 block threshold as props. A turn must exceed one degree on
      // either axis to trigger a Move on its own.
      return dx * dx + dy * dy + dz * dz > MIN_MOVE_SQUARED
          || Math.abs(location.getYaw() - yaw) > MIN_TURN
          || Math.abs(location.getPitch() - pitch) > MIN_TURN;
    }

    void set(Location location) {
      x = location.getX();
      y = location.getY();
      z = location.getZ();
      yaw = location.getYaw();
      pitch = location.getPitch();
    }
  }

  private static final class Prop {
    private final int id;
    private double x;
    private double y;
    private double z;

    Prop(int id, Location location) {
      this.id = id;
      x = location.getX();
      y = location.getY();
      z = location.getZ();
    }
  }
}
