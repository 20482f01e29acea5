// Stand-in for Minecraft's RegistryAccess: the game's registries (BuiltInRegistries here), from which
// serialization contexts are made.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;

public interface RegistryAccess {
    default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
        return new RegistryOps<>(ops);
    }
}
