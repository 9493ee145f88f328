package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import java.util.Set;
import net.kyori.adventure.text.Component;

/**
 * Stand-in for the server API type of this name, not the real one: only what this project calls.
 */
public interface Mannequin extends LivingEntity {

    static Set<Pose> validPoses() {
        return Set.of(Pose.STANDING, Pose.SNEAKING);
    }

    void setProfile(ResolvableProfile profile);

    void setDescription(Component description);

    void setImmovable(boolean immovable);
}
