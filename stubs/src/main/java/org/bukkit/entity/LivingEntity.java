/*
 * Declares only the living-entity methods this project calls, with no bodies; the Bukkit interface
 * declares many more.
 */
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface LivingEntity extends Entity, ProjectileSource {

    double getHealth();

    void setHealth(double health);

    void damage(double amount);

    void damage(double amount, Entity source);

    AttributeInstance getAttribute(Attribute attribute);

    Collection<PotionEffect> getActivePotionEffects();

    EntityEquipment getEquipment();

    Player getKiller();

    boolean isInvisible();

    void setInvisible(boolean invisible);

    void setCollidable(boolean collidable);

    void setBodyYaw(float bodyYaw);

    void playHurtAnimation(float yaw);

    void swingMainHand();

    void swingOffHand();

    void setAI(boolean ai);

    boolean addPotionEffect(PotionEffect effect);

    boolean hasPotionEffect(PotionEffectType type);

    void removePotionEffect(PotionEffectType type);
}
