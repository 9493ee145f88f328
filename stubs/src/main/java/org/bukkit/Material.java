/*
 * Only the constants listed here exist, so valueOf and matchMaterial fail or give null for any
 * other Bukkit material name, and each property below comes from the kind letter or the name
 * rather than from game data.
 */
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * Stand-in for the server API type of this name, not the real one: the materials this project names.
 * Each constant gives its kind: 'b' solid block, 'p' non-solid block with an item, 'n' block without an item,
 * 'i' item only, 'a' air.
 */
public enum Material {
    AIR('a'),
    AMETHYST_SHARD('i'),
    APPLE('i'),
    ARROW('i'),
    BARREL('b'),
    BARRIER('b'),
    BEACON('b'),
    BEEF('i'),
    BLACK_WOOL('b'),
    BLAZE_POWDER('i'),
    BLUE_WOOL('b'),
    BOOK('i'),
    BOW('i'),
    BREAD('i'),
    BUBBLE_COLUMN('n'),
    CACTUS('b'),
    CAMPFIRE('b'),
    CHAINMAIL_BOOTS('i'),
    CHAINMAIL_CHESTPLATE('i'),
    CHAINMAIL_HELMET('i'),
    CHAINMAIL_LEGGINGS('i'),
    CHEST('b'),
    CHICKEN('i'),
    CLOCK('i'),
    COBWEB('p'),
    COD('i'),
    COMMAND_BLOCK('b'),
    COMPARATOR('b'),
    COMPASS('i'),
    COOKED_BEEF('i'),
    COOKED_CHICKEN('i'),
    COOKED_COD('i'),
    COOKED_MUTTON('i'),
    COOKED_PORKCHOP('i'),
    COOKED_RABBIT('i'),
    COOKED_SALMON('i'),
    COPPER_INGOT('i'),
    CYAN_WOOL('b'),
    DIAMOND('i'),
    DIAMOND_CHESTPLATE('i'),
    DIAMOND_HELMET('i'),
    DIAMOND_SWORD('i'),
    EMERALD('i'),
    ENDER_CHEST('b'),
    ENDER_EYE('i'),
    ENDER_PEARL('i'),
    END_ROD('b'),
    EXPERIENCE_BOTTLE('i'),
    FILLED_MAP('i'),
    FIREWORK_ROCKET('i'),
    FISHING_ROD('i'),
    FLINT_AND_STEEL('i'),
    GLASS_BOTTLE('i'),
    GOLDEN_APPLE('i'),
    GOLDEN_HELMET('i'),
    GOLD_INGOT('i'),
    GRASS_BLOCK('b'),
    GRAY_CONCRETE('b'),
    GRAY_DYE('i'),
    GRAY_WOOL('b'),
    GREEN_WOOL('b'),
    HEAVY_WEIGHTED_PRESSURE_PLATE('p'),
    IRON_AXE('i'),
    IRON_BARS('b'),
    IRON_BOOTS('i'),
    IRON_CHESTPLATE('i'),
    IRON_HELMET('i'),
    IRON_INGOT('i'),
    IRON_LEGGINGS('i'),
    IRON_ORE('b'),
    IRON_SWORD('i'),
    JUKEBOX('b'),
    LEATHER('i'),
    LEATHER_BOOTS('i'),
    LEATHER_CHESTPLATE('i'),
    LEATHER_HELMET('i'),
    LEATHER_LEGGINGS('i'),
    LIGHTNING_ROD('b'),
    LIGHT_BLUE_WOOL('b'),
    LIGHT_GRAY_WOOL('b'),
    LIME_CONCRETE('b'),
    LIME_DYE('i'),
    LIME_WOOL('b'),
    MAGENTA_WOOL('b'),
    MAGMA_BLOCK('b'),
    MAP('i'),
    MUTTON('i'),
    NETHERITE_SWORD('i'),
    NETHER_STAR('i'),
    NOTE_BLOCK('b'),
    OAK_DOOR('b'),
    OAK_LEAVES('b'),
    OAK_LOG('b'),
    OAK_SIGN('p'),
    OAK_WALL_SIGN('n'),
    OBSIDIAN('b'),
    ORANGE_CONCRETE('b'),
    ORANGE_WOOL('b'),
    PAPER('i'),
    PINK_DYE('i'),
    PLAYER_HEAD('b'),
    PLAYER_WALL_HEAD('b'),
    POPPY('p'),
    PORKCHOP('i'),
    POTION('i'),
    POWDER_SNOW('n'),
    PURPLE_WOOL('b'),
    RABBIT('i'),
    RAW_COPPER('i'),
    RAW_GOLD('i'),
    RAW_IRON('i'),
    REDSTONE('i'),
    REDSTONE_BLOCK('b'),
    RED_BED('b'),
    RED_DYE('i'),
    RED_WOOL('b'),
    REPEATER('b'),
    SALMON('i'),
    SKELETON_SKULL('b'),
    SNOWBALL('i'),
    SOUL_LANTERN('b'),
    SOUL_SAND('b'),
    SOUL_TORCH('p'),
    SPECTRAL_ARROW('i'),
    STICK('i'),
    STONE('b'),
    STONE_AXE('i'),
    STONE_SWORD('i'),
    SUGAR('i'),
    TNT('b'),
    TOTEM_OF_UNDYING('i'),
    TRAPPED_CHEST('b'),
    TRIDENT('i'),
    WATER('n'),
    WHEAT_SEEDS('i'),
    WHITE_BANNER('p'),
    WHITE_WOOL('b'),
    WOODEN_AXE('i'),
    WOODEN_SWORD('i'),
    WRITABLE_BOOK('i'),
    YELLOW_DYE('i'),
    YELLOW_WOOL('b');

    private final char kind;

    Material(char kind) {
        this.kind = kind;
    }

    public boolean isAir() {
        return kind == 'a';
    }

    public boolean isBlock() {
        return kind != 'i';
    }

    public boolean isItem() {
        return kind == 'b' || kind == 'p' || kind == 'i';
    }

    public boolean isSolid() {
        return kind == 'b';
    }

    public int getMaxStackSize() {
        String name = name();
        if (name.matches(".*_(SWORD|AXE|PICKAXE|SHOVEL|HOE|HELMET|CHESTPLATE|LEGGINGS|BOOTS|BED|BUCKET)")
                || this == TRIDENT || this == POTION || this == WRITABLE_BOOK || this == TOTEM_OF_UNDYING) {
            return 1;
        }
        if (name.endsWith("_BANNER") || name.endsWith("_SIGN") || this == SNOWBALL || this == ENDER_PEARL) {
            return 16;
        }
        return 64;
    }

    public String translationKey() {
        return (isBlock() ? "block" : "item") + ".minecraft." + name().toLowerCase(Locale.ROOT);
    }

    public float getHardness() {
        if (!isBlock()) {
            throw new IllegalArgumentException(this + " is not a block");
        }
        if (name().endsWith("_WOOL")) return 0.8f;
        if (name().endsWith("_CONCRETE")) return 1.8f;
        if (name().endsWith("_LOG")) return 2f;
        if (name().endsWith("_LEAVES")) return 0.2f;
        return switch (this) {
            case BARRIER, COMMAND_BLOCK -> -1f;
            case OBSIDIAN -> 50f;
            case ENDER_CHEST -> 22.5f;
            case WATER -> 100f;
            case IRON_BARS, REDSTONE_BLOCK -> 5f;
            case SOUL_LANTERN -> 3.5f;
            case BEACON, LIGHTNING_ROD, OAK_DOOR -> 3f;
            case BARREL, CHEST, TRAPPED_CHEST -> 2.5f;
            case CAMPFIRE, JUKEBOX -> 2f;
            case STONE -> 1.5f;
            case PLAYER_HEAD, PLAYER_WALL_HEAD, SKELETON_SKULL, WHITE_BANNER, OAK_SIGN, OAK_WALL_SIGN -> 1f;
            case GRASS_BLOCK -> 0.6f;
            case MAGMA_BLOCK, SOUL_SAND, HEAVY_WEIGHTED_PRESSURE_PLATE -> 0.5f;
            case CACTUS -> 0.4f;
            case POWDER_SNOW -> 0.25f;
            case RED_BED -> 0.2f;
            // Any block not matched above gets 0 here, including IRON_ORE, COBWEB and NOTE_BLOCK,
            // which are harder than that in Bukkit.
            default -> 0f;
        };
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public BlockData createBlockData() {
        return Bukkit.createBlockData(this);
    }

    public static Material matchMaterial(String name) {
        // Each space or hyphen becomes one underscore and the prefix is stripped in any letter
        // case; Bukkit instead folds whitespace runs into one underscore, drops other non-word
        // characters and strips only a lowercase prefix.
        String key = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ \\-]", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
