package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the server API type of this name, not the real one: a metadata value that does not change.
 */
public class FixedMetadataValue implements MetadataValue {

    private final Plugin owner;
    private final @Nullable Object value;

    public FixedMetadataValue(Plugin owner, @Nullable Object value) {
        this.owner = owner;
        this.value = value;
    }

    public Plugin getOwningPlugin() {
        return owner;
    }

    @Override
    public @Nullable Object value() {
        return value;
    }

    @Override
    public boolean asBoolean() {
        return value instanceof Boolean b ? b : value != null && Boolean.parseBoolean(value.toString());
    }
}
