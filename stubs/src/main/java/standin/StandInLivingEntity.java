package standin;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Stand-in server part, not the real server: a living entity with health, a maximum health attribute, potion
 * effects and equipment. Damage fires the damage events; at no health it dies (death event, drops).
 */
public class StandInLivingEntity extends StandInEntity implements LivingEntity {

    private final MaxHealth maxHealth = new MaxHealth();
    protected final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final EntityEquipment equipment;
    protected double health = 20;
    protected boolean dead;
    protected Player killer;
    private boolean invisible;

    protected StandInLivingEntity(UUID id, String kind, Location location, EntityEquipment equipment) {
        super(id, kind, location);
        this.equipment = equipment;
    }

    static LivingEntity spawn(UUID id, Location location, Class<? extends Entity> type) {
        if (type == Villager.class) return new Npc(id, location);
        if (type == Mannequin.class) return new Dummy(id, location);
        if (type == Silverfish.class) return new Pest(id, location);
        throw new IllegalArgumentException("The stand-in server can't spawn " + type.getSimpleName());
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth.getValue()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue() + ": " + health);
        }
        this.health = health;
        if (health == 0 && !dead) die();
    }

    @Override
    public void damage(double amount) {
        damage(amount, null);
    }

    @Override
    public void damage(double amount, Entity source) {
        damage(source == null ? new EntityDamageEvent(this, DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this,
                        source instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK, amount));
    }

    /** Fires the damage event (of this entity) and takes its damage unless cancelled. */
    public void damage(EntityDamageEvent event) {
        if (isDead() || ignoresDamage()) return;
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        Entity source = event instanceof EntityDamageByEntityEvent byEntity ? byEntity.getDamager() : null;
        Object attacker = source instanceof Projectile projectile ? projectile.getShooter() : source;
        if (attacker instanceof Player player) killer = player;
        // The event's damage is taken in full here, unlike a real server, where armor, resistance
        // and no-damage ticks can lower or block it.
        setHealth(Math.max(0, health - event.getDamage()));
    }

    protected boolean ignoresDamage() {
        return isInvulnerable();
    }

    /** Fires the death event and drops what its listeners left in the drops. */
    protected void die() {
        dead = true;
        // The death event starts with no drops and 0 experience in this stub, whereas a real
        // server fills in the entity's loot and experience.
        List<ItemStack> drops = new ArrayList<>();
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this, drops, 0));
        drops.forEach(drop -> getWorld().dropItemNaturally(location, drop));
    }

    @Override
    public boolean isDead() {
        return dead || super.isDead();
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Only maximum health has an instance here, while a real server also returns instances for
        // other attributes the entity has, such as movement speed.
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effects.values());
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // as on a real server, a weaker or shorter effect doesn't replace the one in place
        PotionEffect old = effects.get(effect.getType());
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && old.getDuration() > effect.getDuration())) {
            return false;
        }
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /**
     * This method and the five after it do nothing here, whereas a real server turns AI off,
     * changes collision, turns the body, or shows the hurt animation or arm swing.
     */
    @Override
    public void setAI(boolean ai) {
    }

    @Override
    public void setCollidable(boolean collidable) {
    }

    @Override
    public void setBodyYaw(float bodyYaw) {
    }

    @Override
    public void playHurtAnimation(float yaw) {
    }

    @Override
    public void swingMainHand() {
    }

    @Override
    public void swingOffHand() {
    }

    /** The maximum health; lowering it lowers the health above it. */
    private final class MaxHealth implements AttributeInstance {

        private double base = 20;

        @Override
        public void setBaseValue(double value) {
            base = value;
            health = Math.min(health, value);
        }

        @Override
        public double getValue() {
            return base;
        }
    }

    static class Creature extends StandInLivingEntity implements Mob {

        Creature(UUID id, String kind, Location location) {
            super(id, kind, location, new StandInEquipment());
        }

        @Override
        public void setTarget(LivingEntity target) {
        }
    }

    static class Npc extends Creature implements Villager {

        Npc(UUID id, Location location) {
            super(id, "Villager", location);
        }
    }

    static class Pest extends Creature implements Silverfish {

        Pest(UUID id, Location location) {
            super(id, "Silverfish", location);
        }
    }

    static class Dummy extends StandInLivingEntity implements Mannequin {

        Dummy(UUID id, Location location) {
            super(id, "Mannequin", location, new StandInEquipment());
        }

        @Override
        public void setProfile(ResolvableProfile profile) {
        }

        @Override
        public void setDescription(Component description) {
        }

        @Override
        public void setImmovable(boolean immovable) {
        }
    }
}
