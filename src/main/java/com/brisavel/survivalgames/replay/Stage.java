package com.brisavel.survivalgames.replay;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.util.TriState;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * The visual scene of one playback: mannequins standing in for the players and plain display items for the projectiles.
 */
final class Stage {

  private final SurvivalGames plugin;
  private final World world;
  private final List<Recording.Actor> actors;
  private final Map<Integer, Mannequin> mannequins = new HashMap<>();
  private final Map<Integer, ItemDisplay> props = new HashMap<>();
  /**
   * Counts of mannequins per packed chunk; a plugin ticket is held exactly while the count is
   * above zero.
   */
  private final Map<Long, Integer> tickets = new HashMap<>();

  /** Block changes waiting for their chunk to load, by packed chunk position; one change per block, the newest wins. */
  private final Map<Long, Map<Long, String>> pendingBlocks = new HashMap<>();

  /**
   * Cleared for good after the first failure, so later moves skip the body yaw.
   */
  private boolean turnsBody = true;

  /**
   * Builds the stage for one replay.
   *
   * @param plugin the plugin instance; it owns the temporary chunk tickets
   * @param world the world the replay plays in
   * @param actors every player of the recording, addressed by position
   */
  Stage(SurvivalGames plugin, World world, List<Recording.Actor> actors) {
    this.plugin = plugin;
    this.world = world;
    this.actors = actors;
  }

  World getWorld() {
    return this.world;
  }

  /** @return the mannequin standing in for the given actor, or null if it is not spawned; invalid mannequins are treated as gone. */
  @Nullable
  Mannequin getMannequin(int actor) {
    var mannequin = this.mannequins.get(actor);
    return ((mannequin != null) && mannequin.isValid()) ? mannequin : null;
  }

  private Location location(ActorState state) {
    return new Location(this.world, state.x, state.y, state.z, state.yaw, state.pitch);
  }

  /** Spawns the mannequin of an actor, or moves and re-equips it if it is already there. */
  void show(int actor, ActorState state) {
    var location = location(state);
    var mannequin = getMannequin(actor);
    if (mannequin == null) {
      mannequin = spawn(actor, location);
      if (mannequin == null) {
        return;
      }
      this.mannequins.put(actor, mannequin);
      // The ticket is only added after a successful spawn, so a failed spawn leaves no ticket to
      // release.
      keepLoaded(location, 1);
    } else {
      move(actor, state);
    }
    // Pose, equipment and health are reapplied on every show, also for an existing mannequin.
    pose(actor, state);
    for (var slot = 0; slot < Recording.SLOTS.length; slot++) {
      equip(actor, slot, state.equipment[slot]);
    }
    health(actor, state.health);
  }

  /** Spawns a fresh mannequin with the actor's profile and name tag, fully still - the real look follows from {@link #pose} and {@link #equip}. */
  private @Nullable Mannequin spawn(int actor, Location location) {
    var player = this.actors.get(actor);
    try {
      return this.world.spawn(location, Mannequin.class, (m) -> {
        try {
          m.setProfile(profile(player));
        } catch (RuntimeException ignored) {
          // A skinless dummy is still better than no entity
        }
        m.customName(name(player));
        m.setCustomNameVisible(true);
        m.setImmovable(true);
        m.setInvulnerable(true);
        m.setGravity(false);
        m.setCollidable(false);
        m.setSilent(true);
        // Not persistent, so replay mannequins are never saved with the world.
        m.setPersistent(false);
      });
    } catch (RuntimeException ex) {
      Debug.warn("Couldn't spawn " + player.name() + " in the replay", ex);
      return null;
    }
  }

  private static ResolvableProfile profile(Recording.Actor actor) {
    var profile = ResolvableProfile.resolvableProfile().name(actor.name());
    if (actor.skin() != null) {
      profile.uuid(actor.uuid()).addProperty(new ProfileProperty("textures", actor.skin(), actor.signature()));
    }
    return profile.build();
  }

  /** The name tag in the actor's team color. */
  private static Component name(Recording.Actor actor) {
    var color = (actor.color() == null) ? null : NamedTextColor.NAMES.value(actor.color());
    return Component.text(actor.name(), (color == null) ? NamedTextColor.WHITE : color);
  }

  /** Moves the mannequin of an actor, moving its chunk ticket along; tolerates the mannequin being gone. */
  void move(int actor, ActorState state) {
    var mannequin = getMannequin(actor);
    if (mannequin == null) {
      // Only a mannequin this stage spawned and that became invalid is rebuilt; an actor never
      // shown stays hidden.
      if (this.mannequins.remove(actor) != null) { // the entity vanished - rebuild it
        show(actor, state);
      }
      return;
    }
    var from = mannequin.getLocation();
    var to = location(state);
    // The ticket moves only across chunk borders; the new one is added before the old is released
    // so the target never counts zero.
    if (chunk(from) != chunk(to)) {
      keepLoaded(to, 1);
      keepLoaded(from, -1);
    }
    mannequin.teleport(to);
    if (!this.turnsBody) {
      return;
    }
    try {
      mannequin.setBodyYaw(state.yaw);
    } catch (RuntimeException ignored) {
      // Setting the body yaw is unsupported - stop trying
      this.turnsBody = false;
    }
  }

  /** Removes the mannequin of an actor; {@code dead} plays a little death scene instead of simply vanishing. */
  void hide(int actor, boolean dead) {
    // Removing from the map first keeps a second hide from releasing the ticket twice.
    var mannequin = this.mannequins.remove(actor);
    if (mannequin == null) {
      return;
    }
    var at = mannequin.getLocation();
    keepLoaded(at, -1);
    // An already invalid mannequin gets no death effect, only the ticket release and removal.
    if (dead && mannequin.isValid()) {
      // Death: a puff of smoke and the death sound
      this.world.spawnParticle(Particle.POOF, at.clone().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.02);
      this.world.playSound(at, Sound.ENTITY_PLAYER_DEATH, 1f, 1f);
    }
    mannequin.remove();
  }

  /** Applies the pose, the fire and the invisibility. */
  void pose(int actor, ActorState state) {
    var mannequin = getMannequin(actor);
    if (mannequin == null) {
      return;
    }
    Pose pose;
    try {
      // An unknown pose name falls back to standing instead of throwing.
      pose = Pose.valueOf(state.pose);
    } catch (IllegalArgumentException ex) {
      pose = Pose.STANDING;
    }
    if (!Mannequin.validPoses().contains(pose)) { // poses a mannequin can't take fall back to standing
      pose = Pose.STANDING;
    }
    mannequin.setPose(pose, true);
    mannequin.setSneaking(pose == Pose.SNEAKING);
    mannequin.setVisualFire(state.burning ? TriState.TRUE : TriState.NOT_SET);
    mannequin.setInvisible(state.invisible);
  }

  /** Wears one equipment slot; an {@code item} of null takes the piece off. */
  void equip(int actor, int slot, @Nullable byte[] item) {
    var mannequin = getMannequin(actor);
    if ((mannequin == null) || (slot < 0) || (slot >= Recording.SLOTS.length)) {
      return;
    }
    var equipment = mannequin.getEquipment();
    var stack = (ItemStack) null;
    // Unreadable equipment bytes are treated like an empty slot and take the piece off.
    try {
      stack = Recorder.deserialize(item);
    } catch (RuntimeException ignored) {
    }
    equipment.setItem(Recording.SLOTS[slot], stack, true);
  }

  /** Plays a hand swing. */
  void swing(int actor, boolean offHand) {
    var mannequin = getMannequin(actor);
    if (mannequin == null) {
      return;
    }
    if (offHand) {
      mannequin.swingOffHand();
    } else {
      mannequin.swingMainHand();
    }
  }

  /** Plays the hurt animation and its sound. */
  void hurt(int actor) {
    var mannequin = getMannequin(actor);
    if (mannequin == null) {
      return;
    }
    mannequin.playHurtAnimation(0f);
    this.world.playSound(mannequin.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 1f);
  }

  /** Shows the health in hearts as the mannequin's description. */
  void health(int actor, float health) {
    var mannequin = getMannequin(actor);
    if (mannequin == null) {
      return;
    }
    // Health is in half hearts: 17 health shows as 8.5 hearts.
    mannequin.setDescription(Component.text(String.format(Locale.ROOT, "%.1f\u2764", health / 2f), NamedTextColor.RED));
  }

  /** Shows a projectile as an item display, or moves it if it is already shown. */
  void showProp(int prop, PropState state) {
    var location = new Location(this.world, state.x(), state.y(), state.z());
    var entity = this.props.get(prop);
    if ((entity != null) && entity.isValid()) {
      entity.teleport(location);
      return;
    }
    var item = (ItemStack) null;
    try {
      item = Recorder.deserialize(state.item());
    } catch (RuntimeException ignored) {
    }
    // A projectile whose item can't be read is not shown at all.
    if (item == null) {
      return;
    }
    var shown = item;
    try {
      this.props.put(prop, this.world.spawn(location, ItemDisplay.class, (display) -> {
        display.setItemStack(shown);
        display.setPersistent(false);
        display.setTeleportDuration(1); // interpolates the moves over one tick
        display.setBillboard(Display.Billboard.CENTER); // always faces the viewer
      }));
    } catch (RuntimeException ex) {
      Debug.warn("Couldn't show a projectile in the replay", ex);
    }
  }

  /** Removes a projectile display. */
  void hideProp(int prop) {
    var entity = this.props.remove(prop);
    if (entity != null) {
      entity.remove();
    }
  }

  /** Removes every projectile display which is not part of the given set of shown ones. */
  void retainProps(Set<Integer> shown) {
    // Removed entries also lose their entity, so a prop dropped here is gone from the world.
    this.props.entrySet().removeIf((entry) -> {
      if (shown.contains(entry.getKey())) {
        return false;
      }
      entry.getValue().remove();
      return true;
    });
  }

  /** Applies a map change to the replay world; a chunk which is not loaded is queued and filled once it arrives. */
  void block(int x, int y, int z, String data) {
    // Heights outside the world range are dropped; the upper bound is exclusive.
    if ((y < this.world.getMinHeight()) || (y >= this.world.getMaxHeight())) {
      return;
    }
    var chunkX = x >> 4;
    var chunkZ = z >> 4;
    var chunk = chunkKey(chunkX, chunkZ);
    var pending = this.pendingBlocks.get(chunk);
    // Once a chunk has a queue, later changes join it even if the chunk has loaded meanwhile, so
    // they keep their order behind the queued ones.
    if ((pending == null) && !this.world.isChunkLoaded(chunkX, chunkZ)) {
      pending = new LinkedHashMap<>();
      this.pendingBlocks.put(chunk, pending);
      try {
        // The callback runs on failure too; the queued changes are applied on whatever state the
        // chunk has then.
        this.world.getChunkAtAsync(chunkX, chunkZ).whenComplete((loaded, failure) -> applyPending(chunk));
      } catch (RuntimeException ex) {
        // If the async load can't be started, the change is set directly and the chunk loads
        // synchronously.
        this.pendingBlocks.remove(chunk);
        pending = null;
      }
    }
    if (pending != null) {
      pending.put(blockKey(x, y, z), data);
      return;
    }
    setBlock(x, y, z, data);
  }

  private void applyPending(long chunk) {
    var pending = this.pendingBlocks.remove(chunk);
    if ((pending == null) || (Bukkit.getWorld(this.world.getUID()) == null)) {
      return; // the world was unloaded meanwhile
    }
    // Unpacks blockKey: arithmetic shifts restore the sign, e.g. x = -1 is stored as 0x3FFFFFF and
    // read back as -1.
    pending.forEach((position, data) -> setBlock((int) (position >> 38), (int) ((position << 52) >> 52), (int) ((position << 26) >> 38), data));
  }

  private void setBlock(int x, int y, int z, String data) {
    try {
      var block = this.world.getBlockAt(x, y, z);
      block.setBlockData(Bukkit.createBlockData(data), false); // without physics updates
    } catch (IllegalArgumentException ignored) {
      // Invalid block data - skipping one block beats killing the replay
    }
  }

  private static long chunkKey(int x, int z) {
    // z is masked so a negative z does not fill the upper x bits with ones.
    return ((long) x << 32) | (z & 0xFFFFFFFFL);
  }

  /** Packs signed block positions into one long - 26 bits each for x and z, and 12 bits for the height. */
  private static long blockKey(int x, int y, int z) {
    // x and z keep values in ±2^25 and y in ±2^11; larger ones wrap and can clash, and equal keys
    // let the newest change win.
    return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
  }

  /** Aligns the world border - a nearby target size glides over a second, instead of jumping. */
  void border(double x, double z, double size, boolean smooth) {
    var border = this.world.getWorldBorder();
    border.setCenter(x, z);
    // Only differences under 50 blocks glide over 20 ticks; larger ones jump at once.
    if (smooth && (Math.abs(border.getSize() - size) < 50)) {
      border.changeSize(size, 20);
    } else {
      border.setSize(size);
    }
  }

  /** Applies the time of day and the rain. */
  void sky(long time, boolean storm) {
    this.world.setTime(time);
    this.world.setStorm(storm);
  }

  /** Plays the lightning of a storm event. */
  void lightning(double x, double y, double z) {
    this.world.strikeLightningEffect(new Location(this.world, x, y, z));
  }

  private static long chunk(Location location) {
    // Must match chunkKey's layout so tickets and chunk comparisons use the same keys.
    return (((long) location.getBlockX() >> 4) << 32) | ((location.getBlockZ() >> 4) & 0xFFFFFFFFL);
  }

  /** Keeps the chunk of a location loaded while at least one mannequin stands there. */
  private void keepLoaded(Location location, int change) {
    var key = chunk(location);
    var x = location.getBlockX() >> 4;
    var z = location.getBlockZ() >> 4;
    // Adding the change first means the ticket is taken only when the count goes from zero to one,
    // and released when it falls to zero or below.
    var count = this.tickets.merge(key, change, Integer::sum);
    try {
      if (count <= 0) {
        this.tickets.remove(key);
        this.world.removePluginChunkTicket(x, z, this.plugin);
      } else if ((count == 1) && (change > 0)) {
        this.world.addPluginChunkTicket(x, z, this.plugin);
      }
    } catch (RuntimeException ignored) {
    }
  }

  /** Removes every mannequin and projectile display and releases all tickets again. */
  void clear() {
    this.mannequins.values().forEach(Entity::remove);
    this.mannequins.clear();
    this.props.values().forEach(Entity::remove);
    this.props.clear();
    try {
      // All tickets of this plugin in the world are removed, not only those counted here.
      this.world.removePluginChunkTickets(this.plugin);
    } catch (RuntimeException ignored) {
    }
    this.tickets.clear();
  }

  /** Everything the stage knows about one actor at the current moment of the replay. */
  static final class ActorState {

    final byte[][] equipment = new byte[Recording.SLOTS.length][];
    boolean present;
    double x;
    double y;
    double z;
    float yaw;
    float pitch;
    String pose = Pose.STANDING.name();
    boolean burning;
    boolean invisible;
    float health = 20f;

    /** Drops everything again. */
    void reset() {
      this.present = false;
      this.pose = Pose.STANDING.name();
      this.burning = false;
      this.invisible = false;
      this.health = 20f;
      Arrays.fill(this.equipment, null);
    }

  }

  /** A projectile on its way in the replay. */
  record PropState(byte[] item, double x, double y, double z) {

  }

}
