/*
 * The builder collects fields, and build copies the property list, so later additions leave the
 * built value unchanged.
 */
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the server API type of this name, not the real one: a profile given by name, id and properties.
 */
public interface ResolvableProfile {

    UUID uuid();

    String name();

    Collection<ProfileProperty> properties();

    static Builder resolvableProfile() {
        return new Builder();
    }

    final class Builder {

        private String name;
        private UUID uuid;
        private final List<ProfileProperty> properties = new ArrayList<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder uuid(UUID uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder addProperty(ProfileProperty property) {
            properties.add(property);
            return this;
        }

        public ResolvableProfile build() {
            return new Value(uuid, name, List.copyOf(properties));
        }
    }

    record Value(UUID uuid, String name, Collection<ProfileProperty> properties) implements ResolvableProfile {
    }
}
