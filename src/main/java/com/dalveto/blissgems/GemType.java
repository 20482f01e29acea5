package com.dalveto.blissgems;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * One of the nine gems. Declaration order drives the custom-model value
 * (see {@link GemItems#modelDataValue}). The {@code carrier} is the item a physical gem is built on.
 */
public enum GemType {
    /**
     * The ordinal feeds the custom-model value, so inserting or reordering constants shifts the
     * model of every later gem. The lower-cased constant name is what gets stored on stacks, so
     * renaming a constant stops parse from reading existing gems.
     */
    STRENGTH("Strength", ChatFormatting.RED, Items.NETHER_STAR),
    FIRE("Fire", ChatFormatting.GOLD, Items.FIRE_CHARGE),
    LIFE("Life", ChatFormatting.LIGHT_PURPLE, Items.HEART_OF_THE_SEA),
    SPEED("Speed", ChatFormatting.YELLOW, Items.RABBIT_FOOT),
    WEALTH("Wealth", ChatFormatting.GREEN, Items.EMERALD),
    PUFF("Puff", ChatFormatting.WHITE, Items.FEATHER),
    FLUX("Flux", ChatFormatting.AQUA, Items.PRISMARINE_CRYSTALS),
    ASTRA("Astra", ChatFormatting.DARK_PURPLE, Items.AMETHYST_SHARD),
    GOLD("Gold", ChatFormatting.GOLD, Items.GOLD_INGOT);

    private final String displayName;
    private final ChatFormatting color;
    private final Item carrier;

    GemType(String displayName, ChatFormatting color, Item carrier) {
        this.displayName = displayName;
        this.color = color;
        this.carrier = carrier;
    }

    public String displayName() {
        return this.displayName;
    }

    public ChatFormatting color() {
        return this.color;
    }

    public Item carrier() {
        return this.carrier;
    }

    /** Case-insensitive parse of the id written into every gem's NBT. */
    public static GemType parse(String raw) {
        // Locale.ROOT keeps case mapping independent of the default locale. A name with no
        // matching constant throws IllegalArgumentException, which GemItems.type turns into null.
        return GemType.valueOf(raw.toUpperCase(Locale.ROOT));
    }
}
