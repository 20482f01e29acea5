// Stand-in for Minecraft's Blocks: the ones the mod names plus a few for the console.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Map<String, Block> BY_NAME = new LinkedHashMap<>();

    public static final Block AIR = reg(new Block("air", false, null, null, null));
    public static final Block STONE = reg(new Block("stone", true, null, () -> Items.STONE, () -> Items.COBBLESTONE));
    public static final Block COBBLESTONE = reg(new Block("cobblestone", true, null, () -> Items.COBBLESTONE, () -> Items.COBBLESTONE));
    public static final Block SAND = reg(new Block("sand", true, null, () -> Items.SAND, () -> Items.SAND));
    public static final Block IRON_ORE = reg(new Block("iron_ore", true, null, () -> Items.IRON_ORE, () -> Items.RAW_IRON));
    /**
     * No item is given here, so asItem returns air, while in the game each deepslate ore has an
     * item of its own.
     */
    public static final Block DEEPSLATE_IRON_ORE = reg(new Block("deepslate_iron_ore", true, null, null, () -> Items.RAW_IRON));
    public static final Block GOLD_ORE = reg(new Block("gold_ore", true, null, () -> Items.GOLD_ORE, () -> Items.RAW_GOLD));
    public static final Block DEEPSLATE_GOLD_ORE = reg(new Block("deepslate_gold_ore", true, null, null, () -> Items.RAW_GOLD));
    public static final Block COPPER_ORE = reg(new Block("copper_ore", true, null, () -> Items.COPPER_ORE, () -> Items.RAW_COPPER));
    public static final Block DEEPSLATE_COPPER_ORE = reg(new Block("deepslate_copper_ore", true, null, null, () -> Items.RAW_COPPER));
    public static final Block ANCIENT_DEBRIS = reg(new Block("ancient_debris", true, null, () -> Items.ANCIENT_DEBRIS, () -> Items.ANCIENT_DEBRIS));
    public static final Block WATER = reg(new Block("water", false, Fluids.WATER, null, null));
    public static final Block LAVA = reg(new Block("lava", false, Fluids.LAVA, null, null));
    public static final Block FIRE = reg(new Block("fire", false, null, null, null));

    private Blocks() {}

    private static Block reg(Block block) {
        BY_NAME.put(block.name(), block);
        return block;
    }
}
