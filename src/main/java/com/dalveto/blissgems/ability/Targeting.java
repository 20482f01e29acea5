package com.dalveto.blissgems.ability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared targeting primitives: aim raycasts, enemy selection and beam end
 * points.
 */
public final class Targeting {

    private Targeting() { }

    /**
     * Whether {@code entity} is an enemy for {@code caster}: any {@link Enemy}
     * plus other players — never the caster themself.
     */
    public static boolean isEnemyOf(ServerPlayer caster, Entity entity) {
        // This is an identity check against the caster object.
        if (entity == caster) return false;
        // Every other player counts, with no team test here.
        return entity instanceof Enemy || entity instanceof ServerPlayer;
    }

    /**
     * The closest living entity within {@code range} along the caster's aim,
     * within 1 block of the ray.
     */
    public static LivingEntity raycast(ServerPlayer caster, double range) {
        return raycast(caster, caster.getLookAngle(), range);
    }

    /** {@link #raycast} along an explicit normalized direction. */
    public static LivingEntity raycast(ServerPlayer caster, Vec3 dir, double range) {
        Vec3 eye = caster.getEyePosition();
        // The box is the caster's box stretched along the ray and widened by 1 block, matching the
        // 1-block tube tested below.
        AABB searchBox = caster.getBoundingBox()
                .expandTowards(dir.scale(range))
                .inflate(1.0);

        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;

        for (Entity entity : caster.level().getEntities(caster, searchBox,
                e -> e instanceof LivingEntity && e != caster)) {
            Vec3 toEntity = entity.getBoundingBox().getCenter().subtract(eye);
            double dot = toEntity.dot(dir);
            // The dot product is the distance along the ray only for a unit dir. At or below 0.1,
            // the entity is at or behind the eye. Range is measured to the box centre, so a centre
            // beyond range is skipped.
            if (dot <= 0.1 || dot > range) continue;

            Vec3 projected = dir.scale(dot);
            Vec3 perpendicular = toEntity.subtract(projected);
            // The squared perpendicular distance must be at most 1. A centre 0.8 to the side and
            // 0.6 up gives exactly 1.0 and is kept.
            if (perpendicular.lengthSqr() > 1.0) continue;

            // "Closest" means nearest along the ray, not in straight-line distance.
            if (dot < closestDist) {
                closestDist = dot;
                closest = (LivingEntity) entity;
            }
        }
        return closest;
    }

    /**
     * Every living entity within {@code range} of the caster's aim ray and
     * within 1 block of it, nearest to the caster first. No line-of-sight check.
     */
    public static List<LivingEntity> raycastAll(ServerPlayer caster, double range) {
        Vec3 eye = caster.getEyePosition();
        Vec3 dir = caster.getLookAngle();
        AABB searchBox = caster.getBoundingBox()
                .expandTowards(dir.scale(range))
                .inflate(1.0);

        List<LivingEntity> hits = new ArrayList<>();
        for (Entity entity : caster.level().getEntities(caster, searchBox,
                e -> e instanceof LivingEntity && e != caster)) {
            Vec3 toEntity = entity.getBoundingBox().getCenter().subtract(eye);
            double dot = toEntity.dot(dir);
            if (dot <= 0.1 || dot > range) continue;

            Vec3 projected = dir.scale(dot);
            Vec3 perpendicular = toEntity.subtract(projected);
            if (perpendicular.lengthSqr() > 1.0) continue;
            hits.add((LivingEntity) entity);
        }
        // Sorting uses feet-position distance to the caster, not distance along the ray as in
        // raycast.
        hits.sort(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(caster.position())));
        return hits;
    }

    /**
     * The nearest player along the aim ray within {@code range}, optionally
     * requiring that no block sits between the caster's eye and the target.
     */
    public static ServerPlayer raycastPlayer(ServerPlayer caster, double range, boolean requireLos) {
        ServerLevel level = caster.level();
        Vec3 eye = caster.getEyePosition();
        Vec3 dir = caster.getLookAngle();
        AABB box = caster.getBoundingBox().expandTowards(dir.scale(range)).inflate(1.0);
        ServerPlayer best = null;
        double bestDot = Double.MAX_VALUE;
        for (Entity entity : level.getEntities(caster, box, e -> e instanceof ServerPlayer && e != caster)) {
            ServerPlayer player = (ServerPlayer) entity;
            Vec3 toTarget = player.getBoundingBox().getCenter().subtract(eye);
            double dot = toTarget.dot(dir);
            if (dot <= 0.1 || dot > range) continue;
            if (toTarget.subtract(dir.scale(dot)).lengthSqr() > 1.0) continue;
            if (requireLos) {
                Vec3 aim = player.getBoundingBox().getCenter();
                BlockHitResult block = level.clip(new ClipContext(eye, aim,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                if (block.getType() == HitResult.Type.BLOCK
                        && block.getLocation().distanceToSqr(eye) < eye.distanceToSqr(aim) - 0.25) {
                    continue;
                }
            }
            if (dot < bestDot) {
                bestDot = dot;
                best = player;
            }
        }
        return best;
    }

    /** Nearest enemy of {@code caster} within {@code radius} of {@code center}. */
    public static LivingEntity nearestEnemyAt(ServerPlayer caster, Vec3 center, double radius) {
        ServerLevel level = caster.level();
        LivingEntity nearest = null;
        // The strict comparison against radius squared excludes entities exactly at the radius and
        // the corners of the search cube.
        double nearestSq = radius * radius;
        // This cube is 2*radius on each side around center. Distance is measured from the entity's
        // position, not its box centre.
        for (Entity entity : level.getEntities(caster, AABB.ofSize(center, radius * 2, radius * 2, radius * 2),
                e -> e instanceof LivingEntity && isEnemyOf(caster, e))) {
            double distSq = entity.distanceToSqr(center);
            if (distSq < nearestSq) {
                nearestSq = distSq;
                nearest = (LivingEntity) entity;
            }
        }
        return nearest;
    }

    /**
     * End point of a beam of {@code range} along the caster's aim: the first
     * collider block hit, or the full-range point. Fluids are ignored.
     */
    public static Vec3 beamEnd(ServerPlayer caster, double range) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        BlockHitResult block = caster.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A miss returns the full-range point, even in mid-air.
        return block.getType() == HitResult.Type.BLOCK ? block.getLocation() : end;
    }

}
