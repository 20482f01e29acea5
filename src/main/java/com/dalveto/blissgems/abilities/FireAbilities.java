/*
 * Implements four fire-gem abilities and registers them for a GemType. Each handler takes the
 * caster and returns a cooldown in ticks; campfire, meteor and ember step can return 0 instead
 * when they do nothing. The fireball is a LargeFireball marked with an attachment and checked for
 * nearby targets each tick by AbilityTaskScheduler, while the public impactEntity and impactBlock
 * act only on marked balls. Campfire and meteor fix their target location at cast time and hand
 * the repeating work to the scheduler, giving up with a message if it refuses. Each visual burst
 * draws its particles through a fresh ParticleBudget session.
 */
package com.dalveto.blissgems.abilities;

import com.dalveto.blissgems.GemType;
import com.dalveto.blissgems.ability.AbilityContext;
import com.dalveto.blissgems.ability.AbilityMath;
import com.dalveto.blissgems.ability.AbilityRegistry;
import com.dalveto.blissgems.ability.AbilityTaskScheduler;
import com.dalveto.blissgems.ability.Targeting;
import com.dalveto.blissgems.config.Messages;
import com.dalveto.blissgems.fx.ParticleBudget;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Fire gem abilities. */
public final class FireAbilities {
    private FireAbilities() {}

    /**
     * Cooldowns are in ticks, at 20 per second; for example, 1200 = 60 s.
     */
    public static final int FIREBALL_COOLDOWN_TICKS = 120;
    public static final int CAMPFIRE_COOLDOWN_TICKS = 1200;
    public static final int METEOR_COOLDOWN_TICKS = 1800;
    public static final int EMBER_STEP_COOLDOWN_TICKS = 160;
    private static final double FIREBALL_RANGE = 30;
    private static final float FIREBALL_DAMAGE = 9f;
    private static final double FIREBALL_KNOCKBACK = 0.4;
    private static final double CAMPFIRE_AIM_BLOCK_RANGE = 10;
    private static final double CAMPFIRE_AIR_DISTANCE = 6;
    private static final double CAMPFIRE_RADIUS = 5;
    private static final double CAMPFIRE_HEAL_RADIUS = 6;
    private static final int CAMPFIRE_ZONE_TICKS = 300;
    private static final int CAMPFIRE_TICK_INTERVAL = 20;
    private static final float CAMPFIRE_BURN_PER_TICK = 2f;
    private static final int CAMPFIRE_FIRE_TICKS = 80;
    private static final double METEOR_AIM_RANGE = 50;
    private static final double METEOR_AREA_RADIUS = 6;
    private static final double METEOR_IMPACT_RADIUS = 3;
    private static final float METEOR_DAMAGE = 8f;
    private static final double METEOR_KNOCKBACK = 1.2;
    private static final int METEOR_COUNT = 8;
    private static final int METEOR_SPAN_TICKS = 160;
    private static final double EMBER_RANGE = 8;
    private static final double EMBER_IGNITE_RADIUS = 2.5;
    private static final int EMBER_FIRE_SECONDS = 3;

    /**
     * Marker attachment that separates this ability's fireballs from any other LargeFireball;
     * isBlissBall reads it, and both impact methods do nothing unless it is true.
     */
    private static final AttachmentType<Boolean> BLISS_FIREBALL =
            AttachmentRegistry.create(Identifier.withDefaultNamespace("bliss_fireball"));

    /**
     * The fireball goes through register and the other three through registerT2. Each handler's
     * return value is the cooldown in ticks.
     */
    public static void register(GemType type) {
        AbilityRegistry.register(type, AbilityContext.SLOT_PRIMARY, "fireball", FireAbilities::fireball);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_SECONDARY, "campfire", FireAbilities::campfire);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_TERTIARY, "emberStep", FireAbilities::emberStep);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_QUATERNARY, "meteor", FireAbilities::meteor);
    }

    private static final double FIREBALL_SPEED = 2.2;
    /**
     * 20 × 6 = 120 ticks, so the per-tick hit check runs for 6 seconds.
     */
    private static final int FIREBALL_LIFETIME_TICKS = 20 * 6;
    private static final String FIREBALL_TAG = "bliss_fireball";
    /**
     * Packed colors passed to the dust particles below; FIRE_RED is used only in the meteor's
     * falling streak.
     */
    private static final int FIRE_ORANGE = 0xFFFF7700;
    private static final int FIRE_RED = 0xFFC7000A;

    /**
     * Launches a tagged fireball; each tick it checks for nearby living entities and
     * applies the custom impact, and it is discarded after its lifetime.
     */
    private static int fireball(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        // The ball starts at the look vector scaled by 2.2 and is then moved to just below the
        // caster's eye, facing the caster's rotation.
        LargeFireball ball = new LargeFireball(level, player, look.scale(FIREBALL_SPEED), 0);
        ball.snapTo(player.getX(), player.getEyeY() - 0.1, player.getZ(),
                player.getYRot(), player.getXRot());
        // The marker is set before the entity is added, so the ball is already marked when it
        // enters the level.
        ball.setAttached(BLISS_FIREBALL, true);
        level.addFreshEntity(ball);
        ParticleBudget.Session launch = ParticleBudget.newSession();
        ParticleBudget.spawn(launch, level, new DustParticleOptions(FIRE_ORANGE, 1.3f),
                player.getX() + look.x * 0.6, player.getEyeY() - 0.1, player.getZ() + look.z * 0.6,
                60, 0.4, 0.4, 0.4, 0.0);
        ParticleBudget.spawn(launch, level, ParticleTypes.FLAME,
                player.getX() + look.x * 0.6, player.getEyeY() - 0.1, player.getZ() + look.z * 0.6,
                36, 0.3, 0.3, 0.3, 0.01);
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                SoundEvents.GHAST_SHOOT, SoundSource.PLAYERS, 0.4f, 1.1f);

        // Runs every tick, 120 times, and each run can end the ball through impactEntity.
        AbilityTaskScheduler.repeating(player, 1, FIREBALL_LIFETIME_TICKS,
                () -> fireballTick(ball));
        // The cleanup fires at 160 ticks, 40 after the checks stop, and removes a ball that never
        // hit anything.
        AbilityTaskScheduler.oneShot(player, FIREBALL_LIFETIME_TICKS + 40, () -> {
            if (ball.isAlive()) ball.discard();
        });
        return FIREBALL_COOLDOWN_TICKS;
    }

    /**
     * Does nothing once the ball is gone, or when its owner is not a live, non-spectating
     * ServerPlayer. This lets the per-tick task keep running harmlessly after an impact or logout.
     */
    private static void fireballTick(LargeFireball ball) {
        if (!ball.isAlive()) return;
        ServerLevel level = (ServerLevel) ball.level();
        Entity rawOwner = ball.getOwner();
        if (!(rawOwner instanceof ServerPlayer owner) || owner.isRemoved()
                || owner.isSpectator()) return;
        // The box reaches 1 block past the ball on each side. The return inside the loop means
        // only the first living non-owner found is hit, because impactEntity discards the ball.
        for (Entity hit : level.getEntities(ball, ball.getBoundingBox().inflate(1.0),
                e -> e instanceof LivingEntity && e.isAlive() && e != rawOwner)) {
            impactEntity(ball, hit);
            return;
        }
    }

    private static boolean isBlissBall(LargeFireball ball) {
        return Boolean.TRUE.equals(ball.getAttached(BLISS_FIREBALL));
    }

    /**
     * Returns false and changes nothing for unmarked balls. For marked balls it always plays the
     * burst, discards the ball and returns true, even when no damage is dealt because the owner is
     * not a player or the target is not a living entity.
     */
    public static boolean impactEntity(LargeFireball ball, Entity rawTarget) {
        if (!isBlissBall(ball)) return false;
        ServerLevel level = (ServerLevel) ball.level();
        Entity rawOwner = ball.getOwner();
        // The effects are centered on the target's box, taken before damage, so they appear where
        // the target stood.
        Vec3 point = rawTarget.getBoundingBox().getCenter();
        if (rawOwner instanceof ServerPlayer owner && rawTarget instanceof LivingEntity target
                && target.isAlive() && target != owner) {
            target.hurtServer(level, owner.damageSources().playerAttack(owner),
                    AbilityMath.damage(FIREBALL_DAMAGE));
            // Knockback is skipped if the hit killed or removed the target.
            if (target.isAlive() && !target.isRemoved()) {
                // The push points from owner to target, not from the ball. Owner at (0,0,0) and
                // target at (3,0,4) give h = 5 and a unit direction of (0.6, 0.8), each scaled by
                // the knockback value. The h > 0.001 guard avoids dividing by zero when the target
                // is straight above or below the owner.
                Vec3 push = target.position().subtract(owner.position());
                double h = Math.hypot(push.x, push.z);
                if (h > 0.001) {
                    Vec3 vel = target.getDeltaMovement();
                    // The horizontal parts are added to the current velocity, but Y is replaced
                    // with a fixed 0.1 hop.
                    target.setDeltaMovement(vel.x + push.x / h * AbilityMath.knockback(FIREBALL_KNOCKBACK),
                            0.1, vel.z + push.z / h * AbilityMath.knockback(FIREBALL_KNOCKBACK));
                }
            }
        }
        ParticleBudget.Session impact = ParticleBudget.newSession();
        ParticleBudget.spawn(impact, level, new DustParticleOptions(FIRE_ORANGE, 1.3f),
                point.x, point.y, point.z, 144, 0.6, 0.6, 0.6, 0.0);
        ParticleBudget.spawn(impact, level, ParticleTypes.FLAME,
                point.x, point.y, point.z, 48, 0.4, 0.4, 0.4, 0.02);
        level.playSound(null, point.x, point.y, point.z,
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.6f, 1.2f);
        ball.discard();
        return true;
    }

    /**
     * Block hits only play particles and sound, then discard the ball; no damage is applied here.
     */
    public static boolean impactBlock(LargeFireball ball, Vec3 point) {
        if (!isBlissBall(ball)) return false;
        ServerLevel level = (ServerLevel) ball.level();
        ParticleBudget.Session impact = ParticleBudget.newSession();
        ParticleBudget.spawn(impact, level, ParticleTypes.SMALL_FLAME,
                point.x, point.y, point.z, 36, 0.4, 0.4, 0.4, 0.02);
        ParticleBudget.spawn(impact, level, ParticleTypes.FLAME,
                point.x, point.y, point.z, 24, 0.3, 0.3, 0.3, 0.01);
        level.playSound(null, point.x, point.y, point.z,
                SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.4f, 0.7f);
        ball.discard();
        return true;
    }

    // === Ember Step — instant dash that ignites nearby foes ===
    private static int emberStep(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        Vec3 from = player.getEyePosition();
        Vec3 dir = player.getLookAngle();
        Vec3 raw = from.add(dir.scale(EMBER_RANGE));
        BlockHitResult hit = level.clip(new ClipContext(from, raw, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // Distance is measured from the eye, but the move uses only the horizontal parts of the
        // look vector and keeps the feet Y. Looking 45° up over open air moves about 8 × 0.707 ≈
        // 5.7 blocks. A wall hit stops 0.5 short of it; a wall closer than that allows no move.
        double travel = hit.getType() == HitResult.Type.BLOCK
                ? Math.max(0, from.distanceTo(hit.getLocation()) - 0.5) : EMBER_RANGE;
        // The feet move level, so a wall below the eye is looked for along that path too.
        Vec3 low = player.position().add(0, 0.5, 0);
        BlockHitResult lowHit = level.clip(new ClipContext(low, low.add(dir.x * travel, 0, dir.z * travel),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (lowHit.getType() == HitResult.Type.BLOCK) {
            travel = Math.max(0, (low.distanceTo(lowHit.getLocation()) - 0.5) / Math.hypot(dir.x, dir.z));
        }
        // Both coordinates are offsets from the feet X/Z, so only the horizontal movement changes
        // position.
        double tx = player.getX() + dir.x * travel;
        double tz = player.getZ() + dir.z * travel;
        // The check runs after the travel is computed but before any teleport, so a refused dash
        // changes nothing and sets no cooldown.
        if (player.getY() < level.getMinY() + 1) return 0;       // no dash below the world floor
        player.teleportTo(tx, player.getY(), tz);
        Vec3 p = player.position();
        ParticleBudget.Session session = ParticleBudget.newSession();
        // The trail starts from the pre-dash eye X/Z and uses the post-dash Y, which the teleport
        // kept the same. With travel 8 it places 15 points of 2 flames each, and with travel 0 it
        // draws none.
        for (double t = 0.5; t < travel; t += 0.5) {
            ParticleBudget.spawn(session, level, ParticleTypes.FLAME,
                    from.x + dir.x * t, player.getY() + 0.2, from.z + dir.z * t,
                    2, 0.08, 0.08, 0.08, 0);
        }
        ParticleBudget.spawn(session, level, ParticleTypes.SMALL_FLAME,
                p.x, p.y + 0.3, p.z, 48, 0.8, 0.4, 0.8, 0.02);
        // Enemies are searched around the landing spot, 2.5 blocks past the player's box. Those
        // still alive are set to burn for 3 × 20 = 60 ticks. The cooldown applies even when the
        // dash moved 0 blocks.
        for (Entity e : level.getEntities(player, player.getBoundingBox().inflate(EMBER_IGNITE_RADIUS),
                e -> e instanceof LivingEntity && Targeting.isEnemyOf(player, e))) {
            LivingEntity le = (LivingEntity) e;
            if (!le.isAlive()) continue;
            le.setRemainingFireTicks(EMBER_FIRE_SECONDS * 20);
        }
        return EMBER_STEP_COOLDOWN_TICKS;
    }

    // === Campfire — aimed fire zone — heals you, hurts foes within ===
    private static int campfire(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        BlockHitResult hit = level.clip(new ClipContext(eye,
                eye.add(look.scale(CAMPFIRE_AIM_BLOCK_RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The zone sits on the first block within 10 blocks of the look ray, or floats 6 blocks
        // ahead in open air.
        Vec3 center = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation() : eye.add(look.scale(CAMPFIRE_AIR_DISTANCE));
        ParticleBudget.Session start = ParticleBudget.newSession();
        ParticleBudget.spawn(start, level, new DustParticleOptions(FIRE_ORANGE, 1.1f),
                center.x, center.y + 0.3, center.z, 60,
                CAMPFIRE_RADIUS * 0.4, 0.2, CAMPFIRE_RADIUS * 0.4, 0);
        // The task runs every 20 ticks, 300 / 20 = 15 times. The center is captured here, so the
        // zone stays put when the caster moves. If the scheduler returns false, no zone is made
        // and no cooldown applies.
        if (!AbilityTaskScheduler.repeating(player, CAMPFIRE_TICK_INTERVAL,
                CAMPFIRE_ZONE_TICKS / CAMPFIRE_TICK_INTERVAL, () -> campfireTick(player, level, center))) {
            player.sendSystemMessage(Component.literal(Messages.get("fire.campfire-ceiling")));
            return 0;
        }
        player.sendSystemMessage(Component.literal(Messages.get("fire.campfire-started")));
        return CAMPFIRE_COOLDOWN_TICKS;                         // 60s cooldown on cast
    }

    /**
     * Healing and damage use different shapes. Healing uses a horizontal circle of radius 6 around
     * the center, compared as a squared distance against 36, because substituting the player's own
     * Y ignores height. Damage uses an axis-aligned box 10 wide and 8 tall, so enemies in its
     * corners can be up to about 7 blocks away horizontally.
     */
    private static void campfireTick(ServerPlayer player, ServerLevel level, Vec3 c) {
        ParticleBudget.Session tick = ParticleBudget.newSession();
        if (player.distanceToSqr(new Vec3(c.x, player.getY(), c.z))
                <= CAMPFIRE_HEAL_RADIUS * CAMPFIRE_HEAL_RADIUS) {
            // Regeneration with amplifier 3 lasts 80 ticks, longer than the 20-tick interval, so
            // it stays active while the caster remains inside.
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 3));
        }
        for (Entity e : level.getEntities(player, new AABB(
                c.x - CAMPFIRE_RADIUS, c.y - 4, c.z - CAMPFIRE_RADIUS,
                c.x + CAMPFIRE_RADIUS, c.y + 4, c.z + CAMPFIRE_RADIUS),
                e -> e instanceof LivingEntity && Targeting.isEnemyOf(player, e))) {
            LivingEntity le = (LivingEntity) e;
            // Each run deals magic damage first, then sets 80 fire ticks only on survivors; the
            // fire countdown is reset rather than added.
            le.hurtServer(level, level.damageSources().magic(),
                    AbilityMath.damage(CAMPFIRE_BURN_PER_TICK));
            if (!le.isAlive()) continue;
            le.setRemainingFireTicks(CAMPFIRE_FIRE_TICKS);
        }
        ParticleBudget.spawn(tick, level, ParticleTypes.SMALL_FLAME,
                c.x, c.y + 0.3, c.z, 12, CAMPFIRE_RADIUS * 0.3, 0.3, CAMPFIRE_RADIUS * 0.3, 0.02);
    }

    // === Meteor — deliberate eight-strike campaign with bounded impact bursts ===
    private static int meteor(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 far = eye.add(look.scale(METEOR_AIM_RANGE));
        BlockHitResult hit = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        Vec3 target;
        // If the aim ray hits a block within 50, that point is the target. Otherwise a ray drops
        // 600 blocks straight down from the far end, and if that also finds nothing, the midair
        // far point is used.
        if (hit.getType() == HitResult.Type.BLOCK) {
            target = hit.getLocation();
        } else {
            BlockHitResult ground = level.clip(new ClipContext(far, far.add(0, -600, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            target = ground.getType() == HitResult.Type.BLOCK ? ground.getLocation() : far;
        }
        Vec3[] impacts = new Vec3[METEOR_COUNT];
        for (int i = 0; i < impacts.length; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // Taking the square root of the random number spreads the points evenly over the area
            // of the 6-block disc; without it they would bunch near the center. All eight points
            // are fixed at cast time, each 0.5 above the target height.
            double radius = Math.sqrt(level.getRandom().nextDouble()) * METEOR_AREA_RADIUS;
            impacts[i] = new Vec3(target.x + Math.cos(angle) * radius, target.y + 0.5,
                    target.z + Math.sin(angle) * radius);
        }
        // A one-element array, so the lambda can advance a shared counter. The index check keeps
        // an extra run from reading past the array.
        int[] next = {0};
        // 160 / 8 = 20 ticks between strikes, so the eight strikes span about 8 seconds.
        int interval = METEOR_SPAN_TICKS / METEOR_COUNT;
        if (!AbilityTaskScheduler.repeating(player, interval, METEOR_COUNT, () -> {
            int index = next[0]++;
            if (index < impacts.length) strike(player, level, impacts[index]);
        })) {
            player.sendSystemMessage(Component.literal(Messages.get("fire.meteor-ceiling")));
            return 0;
        }
        return METEOR_COOLDOWN_TICKS;                          // 90s cooldown on cast
    }

    /**
     * Plays a red streak centered 4 blocks above the point and an orange burst at it. It then
     * damages enemies inside a cube that reaches 3 blocks from the point on every axis.
     */
    private static void strike(ServerPlayer player, ServerLevel level, Vec3 impact) {
        ParticleBudget.Session strike = ParticleBudget.newSession();
        ParticleBudget.spawn(strike, level, new DustParticleOptions(FIRE_RED, 1.0f),
                impact.x, impact.y + 4, impact.z, 18, 0.2, 1.2, 0.2, 0);
        ParticleBudget.spawn(strike, level, new DustParticleOptions(FIRE_ORANGE, 1.3f),
                impact.x, impact.y, impact.z, 36, 0.6, 0.4, 0.6, 0);
        level.playSound(null, impact.x, impact.y, impact.z,
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.8f, 0.9f);
        for (Entity e : level.getEntities(player, new AABB(
                impact.x - METEOR_IMPACT_RADIUS, impact.y - METEOR_IMPACT_RADIUS, impact.z - METEOR_IMPACT_RADIUS,
                impact.x + METEOR_IMPACT_RADIUS, impact.y + METEOR_IMPACT_RADIUS, impact.z + METEOR_IMPACT_RADIUS),
                e -> e instanceof LivingEntity && Targeting.isEnemyOf(player, e))) {
            LivingEntity le = (LivingEntity) e;
            // The player is passed as both sources of the explosion damage.
            le.hurtServer(level, level.damageSources().explosion(player, player),
                    AbilityMath.damage(METEOR_DAMAGE));
            if (!le.isAlive() || le.isRemoved()) continue;
            // Knockback points away from the strike point, not from the player. Unlike the
            // fireball, the upward 0.3 is added to the current vertical velocity instead of
            // replacing it.
            Vec3 push = le.position().subtract(impact);
            double h = Math.hypot(push.x, push.z);
            if (h > 0.001) {
                Vec3 vel = le.getDeltaMovement();
                le.setDeltaMovement(vel.x + push.x / h * AbilityMath.knockback(METEOR_KNOCKBACK), vel.y + 0.3,
                        vel.z + push.z / h * AbilityMath.knockback(METEOR_KNOCKBACK));
            }
        }
    }
}
