// Stand-in for Minecraft's Items: the items the mod names plus a few the console hands out.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.food.FoodProperties;

public final class Items {
    public static final Item AIR = reg("air", new Item(64, 0, null));
    public static final Item NETHER_STAR = reg("nether_star", new Item(64, 0, null));
    public static final Item FIRE_CHARGE = reg("fire_charge", new FireChargeItem());
    public static final Item HEART_OF_THE_SEA = reg("heart_of_the_sea", new Item(64, 0, null));
    public static final Item RABBIT_FOOT = reg("rabbit_foot", new Item(64, 0, null));
    public static final Item EMERALD = reg("emerald", new Item(64, 0, null));
    public static final Item FEATHER = reg("feather", new Item(64, 0, null));
    public static final Item PRISMARINE_CRYSTALS = reg("prismarine_crystals", new Item(64, 0, null));
    public static final Item AMETHYST_SHARD = reg("amethyst_shard", new Item(64, 0, null));
    public static final Item GOLD_INGOT = reg("gold_ingot", new Item(64, 0, null));
    public static final Item IRON_INGOT = reg("iron_ingot", new Item(64, 0, null));
    public static final Item COPPER_INGOT = reg("copper_ingot", new Item(64, 0, null));
    public static final Item RAW_IRON = reg("raw_iron", new Item(64, 0, null));
    public static final Item RAW_GOLD = reg("raw_gold", new Item(64, 0, null));
    public static final Item RAW_COPPER = reg("raw_copper", new Item(64, 0, null));
    public static final Item NETHERITE_SCRAP = reg("netherite_scrap", new Item(64, 0, null));
    public static final Item ANCIENT_DEBRIS = reg("ancient_debris", new Item(64, 0, null));
    public static final Item IRON_ORE = reg("iron_ore", new Item(64, 0, null));
    public static final Item GOLD_ORE = reg("gold_ore", new Item(64, 0, null));
    public static final Item COPPER_ORE = reg("copper_ore", new Item(64, 0, null));
    public static final Item COBBLESTONE = reg("cobblestone", new Item(64, 0, null));
    public static final Item STONE = reg("stone", new Item(64, 0, null));
    public static final Item SAND = reg("sand", new Item(64, 0, null));
    public static final Item GLASS = reg("glass", new Item(64, 0, null));
    public static final Item DIAMOND_PICKAXE = reg("diamond_pickaxe", new Item(1, 1561, null));
    public static final Item BREAD = reg("bread", new Item(64, 0, new FoodProperties(5, 6.0F, false)));
    /**
     * Eating gives no status effects here, while in the game golden apples also give effects such
     * as Regeneration and Absorption.
     */
    public static final Item GOLDEN_APPLE = reg("golden_apple", new Item(64, 0, new FoodProperties(4, 9.6F, true)));
    public static final Item ENCHANTED_GOLDEN_APPLE = reg("enchanted_golden_apple", new Item(64, 0, new FoodProperties(4, 9.6F, true)));
    public static final Item ARROW = reg("arrow", new Item(64, 0, null));

    private Items() {}

    private static Item reg(String name, Item item) {
        return BuiltInRegistries.ITEM.register(name, item);
    }
}
