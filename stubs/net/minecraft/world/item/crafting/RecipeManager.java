// Stand-in for Minecraft's RecipeManager: a small map of smelting recipes.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final List<SmeltingRecipe> smelting = new ArrayList<>();

    public RecipeManager() {
        smelt(Items.RAW_IRON, Items.IRON_INGOT);
        smelt(Items.IRON_ORE, Items.IRON_INGOT);
        smelt(Items.RAW_GOLD, Items.GOLD_INGOT);
        smelt(Items.GOLD_ORE, Items.GOLD_INGOT);
        smelt(Items.RAW_COPPER, Items.COPPER_INGOT);
        smelt(Items.COPPER_ORE, Items.COPPER_INGOT);
        smelt(Items.ANCIENT_DEBRIS, Items.NETHERITE_SCRAP);
        smelt(Items.COBBLESTONE, Items.STONE);
        smelt(Items.SAND, Items.GLASS);
    }

    private void smelt(Item input, Item result) {
        smelting.add(new SmeltingRecipe(input, new ItemStack(result)));
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, SingleRecipeInput input, Level level) {
        // Every other recipe type finds nothing in this stub.
        if (type != RecipeType.SMELTING) return Optional.empty();
        for (SmeltingRecipe recipe : smelting) {
            if (recipe.matches(input)) {
                // The id here is the result's name plus _from_smelting, so all inputs of one
                // result share it, while the game's recipe ids differ per input.
                Identifier id = Identifier.withDefaultNamespace(BuiltInRegistries.ITEM.getKey(recipe.result().getItem()) + "_from_smelting");
                return Optional.of((RecipeHolder<T>) new RecipeHolder<>(id, recipe));
            }
        }
        return Optional.empty();
    }
}
