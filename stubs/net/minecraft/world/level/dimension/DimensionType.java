// Stand-in for Minecraft's DimensionType: the vertical bounds.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height) {
}
