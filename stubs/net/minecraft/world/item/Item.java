// Stand-in for Minecraft's Item: stack size, durability, food and block-use behaviour.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;

public class Item {
    private final int maxStackSize;
    private final int maxDamage;
    private final FoodProperties food;

    public Item(int maxStackSize, int maxDamage, FoodProperties food) {
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
        this.food = food;
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    public int maxDamage() { return maxDamage; }
    public FoodProperties food() { return food; }

    /** Right-click on a block; items that do nothing there pass. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    @Override
    public String toString() {
        return "minecraft:" + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
    }
}
