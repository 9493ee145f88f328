package org.bukkit;

import java.util.Locale;
import java.util.Objects;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the server API type of this name, not the real one: a namespace and key pair.
 */
public final class NamespacedKey {

    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    /**
     * No character check here; Bukkit's constructors throw IllegalArgumentException on invalid
     * ones.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or a bare key (minecraft namespace); null if malformed. */
    public static NamespacedKey fromString(String text) {
        // Unlike here, Bukkit reads ":key" as minecraft:key and gives null for more than one
        // colon.
        int colon = text.indexOf(':');
        if (colon < 0) return minecraft(text);
        return colon == 0 || colon == text.length() - 1 ? null
                : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return asString();
    }
}
