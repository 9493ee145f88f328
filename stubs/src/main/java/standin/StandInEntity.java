/*
 * Spawning supports only the listed types, and several setters below keep less than Paper's do.
 */
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.util.TriState;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/**
 * Stand-in server part, not the real server: an entity that stays where it is put (no physics, no ticking).
 * Settings only a client would draw (billboard, gravity, silence...) have no effect here.
 */
public class StandInEntity implements Entity {

    private final UUID id;
    private final String kind;
    private final PersistentDataContainer data = new StandInDataContainer();
    private final Map<String, MetadataValue> metadata = new HashMap<>();
    protected Location location;
    private Vector velocity = new Vector();
    private boolean removed;
    private int fireTicks;
    private Pose pose = Pose.STANDING;
    private boolean sneaking;
    private boolean invulnerable;
    private Component customName;

    protected StandInEntity(UUID id, String kind, Location location) {
        this.id = id;
        this.kind = kind;
        this.location = location.clone();
    }

    /** A new entity of the given kind at the location, not yet added to the world. */
    public static Entity spawn(Location location, Class<? extends Entity> type) {
        UUID id = UUID.randomUUID();
        if (LivingEntity.class.isAssignableFrom(type)) return StandInLivingEntity.spawn(id, location, type);
        if (type == Item.class) return new DroppedItem(id, location);
        if (type == FallingBlock.class) return new Falling(id, location);
        if (type == Firework.class) return new Rocket(id, location);
        if (type == Snowball.class) return new Thrown(id, location);
        if (type == TextDisplay.class) return new Text(id, location);
        if (type == ItemDisplay.class) return new ItemHolder(id, location);
        if (type == LightningStrike.class) return new Lightning(id, location);
        throw new IllegalArgumentException("The stand-in server can't spawn " + type.getSimpleName());
    }

    static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return customName != null ? plain(customName) : kind;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location to) {
        if (isDead()) return false;
        location = to.clone();
        return true;
    }

    @Override
    public boolean teleport(Entity destination) {
        return teleport(destination.getLocation());
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public boolean isOnGround() {
        // Ground contact is read from the block just below the feet being solid, where Paper
        // reports the flag set by the last physics tick.
        return getWorld().getBlockAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.01),
                location.getBlockZ()).getType().isSolid();
    }

    @Override
    public boolean isInWater() {
        // Only a WATER block at the feet counts, so waterlogged blocks and bubble columns do not,
        // unlike Paper.
        return location.getBlock().getType() == Material.WATER;
    }

    @Override
    public boolean isValid() {
        return !removed && !isDead();
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public void remove() {
        removed = true;
    }

    @Override
    public void setPersistent(boolean persistent) {
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        // One value per key, so any plugin's setMetadata replaces another's; Paper keeps one value
        // per owning plugin and returns them all.
        MetadataValue value = metadata.get(key);
        return value == null ? List.of() : List.of(value);
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        metadata.put(key, value);
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    @Override
    public void setVisualFire(TriState fire) {
    }

    @Override
    public Pose getPose() {
        return pose;
    }

    @Override
    public void setPose(Pose pose, boolean fixed) {
        // The fixed flag is ignored, so setSneaking still overwrites the pose; Paper stops the
        // game changing a fixed pose.
        this.pose = pose;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        sneaking = sneak;
        pose = sneak ? Pose.SNEAKING : Pose.STANDING;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    @Override
    public void setGravity(boolean gravity) {
    }

    @Override
    public void setSilent(boolean flag) {
    }

    @Override
    public Component customName() {
        return customName;
    }

    @Override
    public void customName(Component customName) {
        this.customName = customName;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
    }

    @Override
    public void setFallDistance(float distance) {
    }

    /** Entities other than players ignore messages. */
    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public boolean hasPermission(String name) {
        // Every permission is denied, even those Bukkit grants to non-operators by default.
        return isOp();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Only players can be op");
    }

    @Override
    public String toString() {
        return kind + "{" + getName() + ", " + id + "}";
    }

    static class DroppedItem extends StandInEntity implements Item {

        private ItemStack item = ItemStack.empty();

        DroppedItem(UUID id, Location location) {
            super(id, "Item", location);
        }

        @Override
        public ItemStack getItemStack() {
            return item.clone();
        }

        @Override
        public void setItemStack(ItemStack stack) {
            item = stack.clone();
        }
    }

    static class Falling extends StandInEntity implements FallingBlock {

        Falling(UUID id, Location location) {
            super(id, "Falling Block", location);
        }

        @Override
        public void setBlockData(BlockData data) {
        }

        @Override
        public void setDropItem(boolean drop) {
        }

        @Override
        public void setHurtEntities(boolean hurtEntities) {
        }
    }

    static class Shot extends StandInEntity implements Projectile {

        private ProjectileSource shooter;

        Shot(UUID id, String kind, Location location) {
            super(id, kind, location);
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }

        @Override
        public void setShooter(ProjectileSource source) {
            shooter = source;
        }
    }

    static class Thrown extends Shot implements Snowball {

        private ItemStack item = ItemStack.of(Material.SNOWBALL);

        Thrown(UUID id, Location location) {
            super(id, "Snowball", location);
        }

        @Override
        public ItemStack getItem() {
            return item.clone();
        }

        @Override
        public void setItem(ItemStack item) {
            this.item = item.clone();
        }
    }

    static class Rocket extends Shot implements Firework {

        private FireworkMeta meta = (FireworkMeta) Bukkit.getItemFactory().getItemMeta(Material.FIREWORK_ROCKET);

        Rocket(UUID id, Location location) {
            super(id, "Firework Rocket", location);
        }

        @Override
        public FireworkMeta getFireworkMeta() {
            return (FireworkMeta) meta.clone();
        }

        @Override
        public void setFireworkMeta(FireworkMeta meta) {
            this.meta = (FireworkMeta) meta.clone();
        }

        /** Bursts at once: the rocket is gone. */
        @Override
        public void detonate() {
            // Removed at once with no explosion, damage or FireworkExplodeEvent; Paper makes the
            // rocket explode on its next tick.
            remove();
        }
    }

    static class Display extends StandInEntity implements org.bukkit.entity.Display {

        Display(UUID id, String kind, Location location) {
            super(id, kind, location);
        }

        @Override
        public void setBillboard(Billboard billboard) {
        }

        @Override
        public void setTeleportDuration(int duration) {
        }
    }

    static class Text extends Display implements TextDisplay {

        private Component text = Component.empty();

        Text(UUID id, Location location) {
            super(id, "Text Display", location);
        }

        @Override
        public Component text() {
            return text;
        }

        @Override
        public void text(Component text) {
            this.text = text;
        }

        @Override
        public void setLineWidth(int width) {
        }
    }

    static class ItemHolder extends Display implements ItemDisplay {

        ItemHolder(UUID id, Location location) {
            super(id, "Item Display", location);
        }

        @Override
        public void setItemStack(ItemStack item) {
        }
    }

    static class Lightning extends StandInEntity implements LightningStrike {

        Lightning(UUID id, Location location) {
            super(id, "Lightning Bolt", location);
        }
    }
}
