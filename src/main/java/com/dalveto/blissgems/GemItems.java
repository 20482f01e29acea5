package com.dalveto.blissgems;

import com.dalveto.blissgems.abilities.AbilityDescriptions;
import com.dalveto.blissgems.ability.AbilityRegistry;
import com.dalveto.blissgems.config.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Builds and reads the physical gem items.
 *
 * <p>Every gem is tagged with its {@link GemType}, tier and id. {@code CUSTOM_MODEL_DATA} carries
 * {@code (typeOrdinal + 1) * 100 + tier}, giving a distinct model to each of the 18 gem variants.
 */
public final class GemItems {

    /**
     * These three keys are the NBT field names that the readers below use. Renaming any of them
     * leaves existing gem stacks unreadable.
     */
    private static final String GEM_KEY = "bliss_gem";
    private static final String TIER_KEY = "bliss_tier";
    private static final String GEM_ID_KEY = "bliss_gem_id";

    private GemItems() {
    }

    /**
     * Appends one entry per ability slot: the input, ability name, required tier and blurb, muted when
     * the slot is still locked at {@code tier}.
     */
    private static void addAbilityLore(GemType type, int tier, List<Component> lore) {
        String[] inputs = {"Right-click", "Sneak + Right-click", "F", "Sneak + F"};
        int rendered = 0;
        // Slots 0 to 3 index the inputs array. A slot with no handler at either tier is skipped
        // and adds no lines.
        for (int slot = 0; slot <= 3; slot++) {
            boolean unlocksTier1 = AbilityRegistry.handler(type, slot, 1) != null;
            boolean unlocksTier2 = AbilityRegistry.handler(type, slot, 2) != null;
            if (!unlocksTier1 && !unlocksTier2) {
                continue;
            }
            // Fall back to the other tier's handler so a locked slot still shows what it grants.
            var handler = AbilityRegistry.handler(type, slot, tier);
            if (handler == null) {
                handler = AbilityRegistry.handler(type, slot, tier == 1 ? 2 : 1);
            }
            // The handler is never null here. At least one tier has a handler, and the fallback
            // picks the other tier, since create always passes tier 1 or 2.
            String name = AbilityDescriptions.displayName(handler.id());
            String blurb = AbilityDescriptions.blurb(handler.id());
            // The name and blurb come from the same entry, so a null name also covers a null
            // blurb. Ids with no description are left out of the lore.
            if (name == null) {
                continue;
            }
            // A slot with a tier-1 handler is unlocked at either tier. A slot with only a tier-2
            // handler unlocks at tier 2.
            boolean unlocked = tier >= (unlocksTier1 ? 1 : 2);
            String tierLabel = unlocksTier1 ? "Tier 1" : "Tier 2";
            ChatFormatting muted = unlocked ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY;
            // A blank line goes between entries but not before the first. Counting only drawn
            // entries keeps skipped slots from adding extra blanks.
            if (rendered++ > 0) {
                lore.add(Component.literal(""));
            }
            if (unlocked) {
                lore.add(Component.literal(inputs[slot] + ": ").withStyle(muted)
                        .append(Component.literal(name).withStyle(ChatFormatting.WHITE))
                        .append(Component.literal(" (" + tierLabel + ")").withStyle(ChatFormatting.AQUA)));
                lore.add(Component.literal("  " + blurb).withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            } else {
                lore.add(Component.literal(inputs[slot] + ": " + name + " (" + tierLabel + ")")
                        .withStyle(muted));
                lore.add(Component.literal("  " + blurb).withStyle(muted, ChatFormatting.ITALIC));
            }
        }
    }

    public static ItemStack create(GemType type, int tier, String gemId) {
        // Out-of-range tiers are stored clamped: 0 becomes 1 and 5 becomes 2. The name, lore and
        // model value all use the clamped tier.
        int clampedTier = Math.clamp(tier, 1, 2);
        ItemStack stack = new ItemStack(type.carrier());

        // Tag the gem's identity for reading back off a stack.
        CompoundTag tag = new CompoundTag();
        tag.putString(GEM_KEY, type.name().toLowerCase(Locale.ROOT));
        tag.putInt(TIER_KEY, clampedTier);
        tag.putString(GEM_ID_KEY, gemId);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(type.displayName() + " Gem \u2014 Tier " + clampedTier).withStyle(type.color()));

        // Passive line first, then the ability slots.
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal(Messages.get("gem.lore-passive")).withStyle(ChatFormatting.GRAY));

        addAbilityLore(type, clampedTier, lore);
        stack.set(DataComponents.LORE, new ItemLore(lore));

        // Enchanted glint on the carrier.
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);

        // Distinct custom model per variant: (typeOrdinal + 1) * 100 + tier.
        stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(List.of((float) modelDataValue(type, clampedTier)), List.of(), List.of(), List.of()));

        return stack;
    }

    public static int modelDataValue(GemType type, int tier) {
        // For example, STRENGTH tier 1 gives 101, FIRE tier 2 gives 202 and GOLD tier 2 gives 902.
        // Values stay distinct while tier is below 100.
        return (type.ordinal() + 1) * 100 + tier;
    }

    /** @return the gem type carried by {@code stack}, or null for ordinary items. */
    public static GemType type(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        // A missing key reads as empty, which marks the stack as not a gem.
        String raw = data.copyTag().getStringOr(GEM_KEY, "");
        if (raw.isEmpty()) {
            return null;
        }
        try {
            // A stored name that matches no constant yields null instead of throwing.
            return GemType.parse(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** @return the tier stored on the stack; 0 when the stack has no custom data. */
    public static int tier(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Custom data without a tier key reads as tier 1, so any stack with custom data reports at
        // least 1. Stored values are clamped to 1..2.
        return data == null ? 0 : Math.clamp(data.copyTag().getIntOr(TIER_KEY, 1), 1, 2);
    }

    public static String gemId(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        String id = data.copyTag().getStringOr(GEM_ID_KEY, "");
        // An empty stored id is treated the same as no id.
        return id.isEmpty() ? null : id;
    }
}
