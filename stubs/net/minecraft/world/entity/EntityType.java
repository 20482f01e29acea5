// Stand-in for Minecraft's EntityType: name, size and how the console spawns one.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final Map<String, EntityType<?>> BY_NAME = new LinkedHashMap<>();

    public static final EntityType<Entity> PLAYER = new EntityType<>("player", 0.6F, 1.8F, null);
    public static final EntityType<Monster> ZOMBIE = reg(new EntityType<>("zombie", 0.6F, 1.95F, Monster::new));
    public static final EntityType<Monster> SKELETON = reg(new EntityType<>("skeleton", 0.6F, 1.99F, Monster::new));
    public static final EntityType<Mob> COW = reg(new EntityType<>("cow", 0.9F, 1.4F, Mob::new));
    public static final EntityType<Entity> ITEM = new EntityType<>("item", 0.25F, 0.25F, null);
    public static final EntityType<Entity> LARGE_FIREBALL = new EntityType<>("fireball", 1.0F, 1.0F, null);
    public static final EntityType<Entity> ARROW = new EntityType<>("arrow", 0.5F, 0.5F, null);

    private final String name;
    private final float width;
    private final float height;
    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(String name, float width, float height, BiFunction<EntityType<T>, Level, T> factory) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> reg(EntityType<T> type) {
        BY_NAME.put(type.name, type);
        return type;
    }

    public String name() { return name; }
    public float width() { return width; }
    public float height() { return height; }

    /**
     * Types made with a null factory (player, item, fireball, arrow) throw NullPointerException
     * here, whereas Minecraft builds those entities or, for the player, gives null.
     */
    public T create(Level level) {
        return factory.apply(this, level);
    }

    @Override
    public String toString() {
        return name;
    }
}
