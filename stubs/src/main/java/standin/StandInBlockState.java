/*
 * Unlike Paper's snapshot states, tile data is read live from the world, so edits to it need no
 * update() and are seen at once by other states of the block.
 */
package standin;

import java.util.Arrays;
import java.util.Locale;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Stand-in server (not the real one): the state of a block. Tile data (sign text, inventory, data container,
 * profile) lives in the world, so every state of a block shares it; update() writes the captured block data back.
 */
public class StandInBlockState implements BlockState {

    protected final StandInBlock block;
    private final BlockData data;

    StandInBlockState(StandInBlock block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    static StandInBlockState of(StandInBlock block) {
        Material type = block.getType();
        String name = type.name();
        if (name.endsWith("_SIGN")) {
            return new SignState(block);
        }
        // Chests are always single 27-slot inventories here; adjoining chests never form a
        // DoubleChest as they do in Paper.
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST) {
            return new ChestState(block);
        }
        // A barrel gets a state that is a Container but not a Barrel, as Paper's is.
        if (type == Material.BARREL) {
            return new ContainerState(block);
        }
        if (name.endsWith("_HEAD") || name.endsWith("_SKULL")) {
            return new SkullState(block);
        }
        if (name.endsWith("_BANNER") || name.endsWith("_BED") || type == Material.BEACON || type == Material.ENDER_CHEST
                || type == Material.JUKEBOX || type == Material.COMMAND_BLOCK || type == Material.CAMPFIRE) {
            return new TileBase(block);
        }
        // Other tile blocks, such as furnaces or hoppers, get a plain state without TileState
        // here, unlike Paper.
        return new StandInBlockState(block);
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public boolean update() {
        if (block.getType() != data.getMaterial()) {
            return false;
        }
        block.setBlockData(data, false);
        return true;
    }

    /** The tile data of one block, kept by the world until the block's type changes. */
    public static class Tile {

        final PersistentDataContainer container = new StandInDataContainer();
        final Component[][] lines = new Component[2][4];
        boolean waxed;
        Inventory inventory;
        ResolvableProfile profile;

        Tile() {
            for (Component[] side : lines) {
                Arrays.fill(side, Component.empty());
            }
        }
    }

    /** A block with tile data. */
    public static class TileBase extends StandInBlockState implements TileState {

        TileBase(StandInBlock block) {
            super(block);
        }

        Tile tile() {
            return block.getWorld().tile(block.getX(), block.getY(), block.getZ());
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return tile().container;
        }
    }

    /** A sign with four lines on each side. */
    public static class SignState extends TileBase implements Sign {

        SignState(StandInBlock block) {
            super(block);
        }

        @Override
        public SignSide getSide(Side side) {
            Component[] lines = tile().lines[side.ordinal()];
            return new SignSide() {
                @Override
                public Component line(int index) {
                    return lines[index];
                }

                @Override
                public void line(int index, Component line) {
                    lines[index] = line;
                }
            };
        }

        @Override
        public boolean isWaxed() {
            return tile().waxed;
        }

        @Override
        public void setWaxed(boolean waxed) {
            tile().waxed = waxed;
        }
    }

    /** A container with 27 slots; the state that first opens it holds the inventory. */
    public static class ContainerState extends TileBase implements Container {

        ContainerState(StandInBlock block) {
            super(block);
        }

        @Override
        public Inventory getInventory() {
            Tile tile = tile();
            if (tile.inventory == null) {
                String key = "container." + getType().name().toLowerCase(Locale.ROOT).replace("trapped_", "");
                tile.inventory = new StandInInventory(this, 27, Component.translatable(key));
            }
            return tile.inventory;
        }
    }

    /** A single chest. */
    public static class ChestState extends ContainerState implements Chest {

        ChestState(StandInBlock block) {
            super(block);
        }

        @Override
        public Inventory getBlockInventory() {
            return getInventory();
        }
    }

    /** A head showing a player's profile. */
    public static class SkullState extends TileBase implements Skull {

        SkullState(StandInBlock block) {
            super(block);
        }

        @Override
        public ResolvableProfile getProfile() {
            return tile().profile;
        }

        @Override
        public void setProfile(ResolvableProfile profile) {
            tile().profile = profile;
        }
    }
}
