package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in server part, not the real server: a player profile (id, name, properties); one property per name.
 */
public class StandInProfile implements PlayerProfile {

    private final UUID id;
    private final String name;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();

    public StandInProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<ProfileProperty> getProperties() {
        return properties;
    }

    @Override
    public void setProperty(ProfileProperty property) {
        properties.removeIf(existing -> existing.getName().equals(property.getName()));
        properties.add(property);
    }

    @Override
    public String toString() {
        return "Profile{" + name + ", " + id + "}";
    }
}
