// Stand-in for Minecraft's SmeltingRecipe: one input item to one result stack.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record SmeltingRecipe(Item input, ItemStack result) {
    public boolean matches(SingleRecipeInput in) {
        return in.item().getItem() == input;
    }

    public ItemStack assemble(SingleRecipeInput in) {
        return result.copy();
    }
}
