// Stand-in for Minecraft's LargeFireball: on a hit it hurts the entity it struck and is discarded
// (the stand-in has no explosions). Its hit handling starts with the mixin injection point.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import standin.Mixins;

public class LargeFireball extends AbstractHurtingProjectile {
    public LargeFireball(Level level, LivingEntity owner, Vec3 movement, int explosionPower) {
        super(EntityType.LARGE_FIREBALL, level, owner, movement);
    }

    @Override
    public void onHit(HitResult result) {
        if (Mixins.cancelled(this, "onHit", result)) return;
        if (result instanceof EntityHitResult hit) {
            hit.getEntity().hurtServer((ServerLevel) level(), damageSources().fireball(this, getOwner()), 6.0F);
        }
        discard();
    }
}
