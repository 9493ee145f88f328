/*
 * Holds only the properties given or parsed, unchecked: Paper fills in every property with its
 * default, which changes getAsString and equals, and rejects unknown property names.
 */
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Sign;
import org.bukkit.block.data.type.WallSign;

/**
 * Stand-in server (not the real one): block data as a material with named properties, such as
 * {@code minecraft:oak_wall_sign[facing=north]}.
 */
public class StandInBlockData implements BlockData {

    private final Material material;
    protected final Map<String, String> properties;

    protected StandInBlockData(Material material, Map<String, String> properties) {
        this.material = material;
        this.properties = new TreeMap<>(properties);
    }

    public static StandInBlockData of(Material material) {
        return of(material, Map.of());
    }

    private static StandInBlockData of(Material material, Map<String, String> properties) {
        if (!material.isBlock()) {
            throw new IllegalArgumentException(material + " is not a block");
        }
        String name = material.name();
        // Only signs get a typed subclass here; Paper gives typed block data for most blocks, such
        // as Chest for chests.
        if (name.endsWith("_WALL_SIGN")) {
            return new WallSignData(material, properties);
        }
        if (name.endsWith("_SIGN")) {
            return new SignData(material, properties);
        }
        return new StandInBlockData(material, properties);
    }

    /** Parses the form getAsString writes, e.g. {@code minecraft:chest[facing=east]}. */
    public static StandInBlockData parse(String data) {
        int bracket = data.indexOf('[');
        String name = bracket < 0 ? data : data.substring(0, bracket);
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown block data: " + data);
        }
        Map<String, String> properties = new TreeMap<>();
        if (bracket >= 0) {
            for (String pair : data.substring(bracket + 1, data.lastIndexOf(']')).split(",")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    properties.put(parts[0].trim(), parts[1].trim());
                }
            }
        }
        return of(material, properties);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        StringBuilder text = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (!properties.isEmpty()) {
            text.append('[');
            properties.forEach((key, value) -> text.append(key).append('=').append(value).append(','));
            text.setCharAt(text.length() - 1, ']');
        }
        return text.toString();
    }

    @Override
    public StandInBlockData clone() {
        return of(material, properties);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlockData other && other.material == material && other.properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, properties);
    }

    @Override
    public String toString() {
        return getAsString();
    }

    /** A standing sign. */
    public static class SignData extends StandInBlockData implements Sign {

        SignData(Material material, Map<String, String> properties) {
            super(material, properties);
        }
    }

    /** A sign on a wall, facing away from the block it hangs on. */
    public static class WallSignData extends StandInBlockData implements WallSign {

        WallSignData(Material material, Map<String, String> properties) {
            super(material, properties);
        }

        @Override
        public BlockFace getFacing() {
            return BlockFace.valueOf(properties.getOrDefault("facing", "north").toUpperCase(Locale.ROOT));
        }

        @Override
        public void setFacing(BlockFace facing) {
            properties.put("facing", facing.name().toLowerCase(Locale.ROOT));
        }
    }
}
