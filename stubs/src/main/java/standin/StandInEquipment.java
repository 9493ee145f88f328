package standin;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in server part, not the real server: the equipment of a non-player entity.
 */
public class StandInEquipment implements EntityEquipment {

    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        return items.getOrDefault(slot, ItemStack.empty());
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.isEmpty()) items.remove(slot);
        else items.put(slot, item.clone());
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item, boolean silent) {
        // The silent flag is ignored; equipping makes no sound here either way.
        setItem(slot, item);
    }
}
