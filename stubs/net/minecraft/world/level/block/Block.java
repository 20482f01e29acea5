// Stand-in for Minecraft's Block: solidity, fluid, its item and what it drops.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Block {
    private final String name;
    private final boolean solid;
    private final Fluid fluid;
    private final Supplier<Item> item;
    private final Supplier<Item> drop;
    private final BlockState defaultState = new BlockState(this);

    public Block(String name, boolean solid, Fluid fluid, Supplier<Item> item, Supplier<Item> drop) {
        this.name = name;
        this.solid = solid;
        this.fluid = fluid == null ? Fluids.EMPTY : fluid;
        this.item = item;
        this.drop = drop;
    }

    public String name() { return name; }
    public boolean isSolid() { return solid; }
    public Fluid fluid() { return fluid; }
    public BlockState defaultBlockState() { return defaultState; }
    public Item asItem() { return item == null ? Items.AIR : item.get(); }
    /** The item a player gets from breaking it, or AIR for nothing. */
    public Item dropItem() { return drop == null ? Items.AIR : drop.get(); }

    @Override
    public String toString() {
        return name;
    }
}
