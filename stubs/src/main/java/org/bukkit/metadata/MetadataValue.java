package org.bukkit.metadata;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the server API type of this name, not the real one: a value another plugin set on a
 * player or entity.
 */
public interface MetadataValue {

    @Nullable Object value();

    boolean asBoolean();
}
