// Stand-in for Minecraft's TagKey: a named set of registered values.
package net.minecraft.tags;

import java.util.Set;

public record TagKey<T>(String name, Set<T> members) {
    public boolean contains(T value) {
        return members.contains(value);
    }
}
