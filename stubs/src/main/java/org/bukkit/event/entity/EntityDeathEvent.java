package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public class EntityDeathEvent extends EntityEvent {

    private final List<ItemStack> drops;
    private int dropExp;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops, int droppedExp) {
        super(entity);
        this.drops = drops;
        this.dropExp = droppedExp;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public void setDroppedExp(int exp) {
        this.dropExp = exp;
    }
}
