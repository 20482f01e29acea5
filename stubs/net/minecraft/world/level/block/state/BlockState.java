// Stand-in for Minecraft's BlockState: the block it is, its collision shape and fluid.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }
    public boolean isAir() { return block == Blocks.AIR; }
    public FluidState getFluidState() { return new FluidState(block.fluid()); }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        // Only a full cube or nothing here, while in the game the shape differs from block to
        // block.
        return block.isSolid() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    @Override
    public String toString() {
        return block.name();
    }
}
