// Stand-in for Minecraft's FireChargeItem: it overrides useOn and sets fire to the block it is used on.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;

public class FireChargeItem extends Item {
    public FireChargeItem() {
        super(64, 0, null);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPos above = new BlockPos(context.pos().getX(), context.pos().getY() + 1, context.pos().getZ());
        if (!context.level().getBlockState(above).isAir()) return InteractionResult.FAIL;
        context.level().setBlock(above, Blocks.FIRE.defaultBlockState());
        context.stack().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
