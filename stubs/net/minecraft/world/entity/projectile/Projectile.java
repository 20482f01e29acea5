// Stand-in for Minecraft's Projectile: moves by its motion each tick and calls its hit methods on
// the first block or entity in its path.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() { return owner; }
    public void setOwner(Entity owner) { this.owner = owner; }

    protected boolean canHitEntity(Entity target) {
        // Only living targets count here, whereas Minecraft also accepts other hittable entities
        // and lets a projectile hit its owner once it has left them.
        return target != owner && target instanceof LivingEntity living && living.isAlive();
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
        Entity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        AABB swept = getBoundingBox().expandTowards(end.subtract(from)).inflate(1.0);
        for (Entity candidate : level().getEntities(this, swept, this::canHitEntity)) {
            var entry = candidate.getBoundingBox().inflate(0.3).clip(from, end);
            if (entry.isPresent() && entry.get().distanceToSqr(from) < nearestDist) {
                nearestDist = entry.get().distanceToSqr(from);
                nearest = candidate;
            }
        }
        setPos(end.x, end.y, end.z);
        if (nearest != null) {
            onHit(new EntityHitResult(nearest));
        } else if (block.getType() == HitResult.Type.BLOCK) {
            onHit(block);
        }
    }

    public void onHit(HitResult result) {
        if (result instanceof EntityHitResult entity) onHitEntity(entity);
        else if (result instanceof BlockHitResult block) onHitBlock(block);
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }
}
