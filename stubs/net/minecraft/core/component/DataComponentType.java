// Stand-in for Minecraft's DataComponentType: a named key of an item's component map.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
}
