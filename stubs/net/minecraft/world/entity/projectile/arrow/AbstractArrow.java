// Stand-in for Minecraft's AbstractArrow: hurts the entity it hits for its base damage.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public abstract class AbstractArrow extends Projectile {
    private final float baseDamage;

    protected AbstractArrow(EntityType<?> type, Level level, Entity owner, float baseDamage) {
        super(type, level);
        setOwner(owner);
        this.baseDamage = baseDamage;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Damage ignores speed, unlike Minecraft's arrows.
        result.getEntity().hurtServer((ServerLevel) level(), damageSources().arrow(this, getOwner()), baseDamage);
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // Minecraft's arrow stays stuck in the block.
        discard();
    }
}
