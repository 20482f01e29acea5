// Stand-in for Minecraft's built-in registries (items by name, entity types wrapped as holders).
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();

    private BuiltInRegistries() {}

    public static final class Registry<T> {
        private final Map<String, T> byName = new LinkedHashMap<>();

        public <V extends T> V register(String name, V value) {
            // A name registered twice is silently replaced here, while the game's registries
            // reject a duplicate key.
            byName.put(name, value);
            return value;
        }

        public T getValue(String name) {
            return byName.get(name);
        }

        public String getKey(T value) {
            for (Map.Entry<String, T> e : byName.entrySet()) if (e.getValue() == value) return e.getKey();
            return null;
        }

        public Holder<T> wrapAsHolder(T value) {
            return Holder.direct(value);
        }
    }
}
