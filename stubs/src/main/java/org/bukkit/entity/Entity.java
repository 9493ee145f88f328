package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.util.TriState;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Entity extends CommandSender, Metadatable {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Entity destination);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    boolean isOnGround();

    boolean isInWater();

    boolean isValid();

    boolean isDead();

    void remove();

    void setPersistent(boolean persistent);

    /**
     * Declared here directly because this Entity does not extend PersistentDataHolder, unlike
     * Bukkit's Entity, which does, so an Entity here cannot be passed where a PersistentDataHolder
     * is expected.
     */
    PersistentDataContainer getPersistentDataContainer();

    int getFireTicks();

    void setFireTicks(int ticks);

    void setVisualFire(TriState fire);

    Pose getPose();

    void setPose(Pose pose, boolean fixed);

    void setSneaking(boolean sneak);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    void setGravity(boolean gravity);

    void setSilent(boolean flag);

    Component customName();

    void customName(Component customName);

    void setCustomNameVisible(boolean flag);

    void setFallDistance(float distance);

    boolean isSneaking();
}
