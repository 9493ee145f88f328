package org.bukkit.metadata;

import java.util.List;

/**
 * Stand-in for the server API type of this name, not the real one: something that holds metadata values.
 */
public interface Metadatable {

    List<MetadataValue> getMetadata(String key);

    void setMetadata(String key, MetadataValue value);
}
