/*
 * Reads and writes the StandInWorld on each call; nothing applies physics, unlike Paper's setType
 * and setBlockData with applyPhysics true.
 */
package standin;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/**
 * Stand-in server (not the real one): a block position in a {@link StandInWorld}; equal for the same world and
 * coordinates.
 */
public class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.getData(x, y, z).getMaterial();
    }

    @Override
    public void setType(Material type) {
        world.setData(x, y, z, StandInBlockData.of(type));
    }

    /** Turns the block into air and drops it as an item when it has one. */
    @Override
    public boolean breakNaturally() {
        Material type = getType();
        if (type.isAir()) {
            return false;
        }
        setType(Material.AIR);
        // Only the block's own item drops here, not what Paper's loot rules give for the block.
        if (type.isItem()) {
            world.dropItemNaturally(getLocation(), ItemStack.of(type));
        }
        return true;
    }

    @Override
    public BlockData getBlockData() {
        return world.getData(x, y, z).clone();
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setData(x, y, z, data.clone());
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return new StandInBlock(world, x + dx, y + dy, z + dz);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public BlockState getState() {
        return StandInBlockState.of(this);
    }

    @Override
    public BlockState getState(boolean useSnapshot) {
        return StandInBlockState.of(this);
    }

    @Override
    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type.name().equals("LAVA");
    }

    @Override
    public boolean isPassable() {
        return !getType().isSolid();
    }

    @Override
    public BoundingBox getBoundingBox() {
        // Passability comes from Material.isSolid and solid blocks are full cubes, where Paper
        // uses each block's collision shape.
        return isPassable() ? new BoundingBox(x, y, z, x, y, z) : new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
