// Stand-in for Minecraft's Player: inventory-backed hands, food, abilities, eating, drops, experience
// points and the open container menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final GameProfile gameProfile;
    /** The open container menu; null while none is (the game's own inventory menu is not modelled). */
    public AbstractContainerMenu containerMenu;
    public int totalExperience;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
        attributes.put(Attributes.ATTACK_SPEED, new AttributeInstance(Attributes.ATTACK_SPEED));
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    /**
     * Fixed false here; Minecraft's answer follows the game mode.
     */
    public boolean isCreative() { return false; }
    public boolean isSpectator() { return false; }

    public void giveExperiencePoints(int amount) {
        // Only the total changes; Minecraft also updates the level and progress bar.
        totalExperience = Math.max(0, totalExperience + amount);
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(Inventory.OFFHAND_SLOT);
            default -> inventory.getItem(36 + slot.ordinal() - EquipmentSlot.FEET.ordinal());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.getSelectedSlot(), stack);
            case OFFHAND -> inventory.setItem(Inventory.OFFHAND_SLOT, stack);
            default -> inventory.setItem(36 + slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
        }
    }

    /** A finished eat: the food is eaten and one item is used up. */
    @Override
    protected void completeUsingItem() {
        ItemStack stack = getUseItem();
        // Only food is handled; other items end with nothing consumed, unlike Minecraft, where the
        // item's own finish-use logic runs.
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            foodData.eat(food);
            stack.shrink(1);
            if (stack.isEmpty()) setItemInHand(getUsedItemHand(), ItemStack.EMPTY);
        }
        super.completeUsingItem();
    }

    /** Drops the stack at the player as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        // throwRandomly is ignored and the item gets no motion or pickup delay, unlike Minecraft.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack.copy());
        level().addFreshEntity(entity);
        stack.setCount(0);
        return entity;
    }
}
