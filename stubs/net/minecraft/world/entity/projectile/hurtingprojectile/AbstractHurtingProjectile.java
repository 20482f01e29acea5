// Stand-in for Minecraft's AbstractHurtingProjectile: a projectile shot by an owner with a motion.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    protected AbstractHurtingProjectile(EntityType<?> type, Level level, LivingEntity owner, Vec3 movement) {
        super(type, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        // Motion stays constant; Minecraft's keeps accelerating it.
        setDeltaMovement(movement);
    }
}
