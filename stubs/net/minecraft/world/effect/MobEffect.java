// Stand-in for Minecraft's MobEffect: a named status effect (it has no effect of its own here).
package net.minecraft.world.effect;

public record MobEffect(String name) {
}
