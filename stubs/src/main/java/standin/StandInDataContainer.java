/*
 * Each value is kept as the primitive object its type produced, in insertion order, rather than as
 * an NBT tag.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Stand-in server part, not the real server: a persistent data container holding primitive values by key.
 */
public class StandInDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, type.toPrimitive(value, this));
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return type.getPrimitiveType().isInstance(value)
                ? type.fromPrimitive(type.getPrimitiveType().cast(value), this) : null;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public PersistentDataAdapterContext getAdapterContext() {
        return this;
    }

    /** The values by "namespace:key", for saving. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key.asString(), value));
        return map;
    }

    /** Adds the values of a map made by {@link #toMap()}. */
    public StandInDataContainer load(Map<?, ?> map) {
        map.forEach((key, value) -> values.put(NamespacedKey.fromString(key.toString()), value));
        return this;
    }

    public StandInDataContainer copy() {
        return new StandInDataContainer().load(toMap());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
