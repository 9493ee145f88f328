package org.bukkit.util;

/**
 * Stand-in for the server API type of this name, not the real one: a vector naming a block.
 */
public class BlockVector extends Vector {

    public BlockVector(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockVector(double x, double y, double z) {
        super(x, y, z);
    }

    @Override
    public BlockVector clone() {
        return (BlockVector) super.clone();
    }
}
