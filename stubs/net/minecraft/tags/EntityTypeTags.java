// Stand-in for Minecraft's EntityTypeTags (only the undead tag the mod reads).
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.entity.EntityType;

public final class EntityTypeTags {
    public static final TagKey<EntityType<?>> UNDEAD =
            new TagKey<>("undead", Set.of(EntityType.ZOMBIE, EntityType.SKELETON));

    private EntityTypeTags() {}
}
