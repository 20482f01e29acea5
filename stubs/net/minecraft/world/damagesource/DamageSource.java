// Stand-in for Minecraft's DamageSource: a kind, the causing entity and the direct entity.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public record DamageSource(String type, Entity direct, Entity causing) {
    public Entity getEntity() { return causing; }
    public Entity getDirectEntity() { return direct; }
}
