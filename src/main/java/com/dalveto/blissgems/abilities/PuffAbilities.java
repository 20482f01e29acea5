/*
 * Puff's four wind abilities, each bound to one slot and returning its cooldown in ticks. Dash and
 * Breezy move the caster through launch, which replaces velocity and flags it for client sync.
 * Slicing Gale and Wind Gust hurt enemies with scaled player-attack damage and push them
 * horizontally away from the caster. Tier-2 Dash queues its area hit through the task scheduler so
 * it lands after the lunge. Each cast draws its particles through one budget session.
 */
package com.dalveto.blissgems.abilities;

import com.dalveto.blissgems.GemType;
import com.dalveto.blissgems.ability.AbilityContext;
import com.dalveto.blissgems.ability.AbilityMath;
import com.dalveto.blissgems.ability.AbilityRegistry;
import com.dalveto.blissgems.ability.AbilityTaskScheduler;
import com.dalveto.blissgems.ability.Targeting;
import com.dalveto.blissgems.fx.ParticleBudget;
import com.dalveto.blissgems.passive.PassiveManager;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puff's ability kit — wind-themed mobility and knockback.
 *
 * <p>Damage goes through {@link AbilityMath} + {@code playerAttack}; launches set the player's
 * velocity directly. Particles obey {@link ParticleBudget}; beams use the shared
 * {@link Targeting} rules; delayed second stages use {@link AbilityTaskScheduler}.
 */
public final class PuffAbilities {

    private static final Logger LOGGER = LoggerFactory.getLogger("blissgems-puff");

    // ---- cooldowns (ticks; 20 = 1s) ----
    public static final int DASH_COOLDOWN_TICKS = 60;
    /**
     * At 20 ticks per second these are 3s, 5s, 8s and 12s.
     */
    public static final int BREEZY_COOLDOWN_TICKS = 100;
    public static final int GALE_COOLDOWN_TICKS = 160;
    public static final int WIND_GUST_COOLDOWN_TICKS = 240;

    // ---- Dash ----
    private static final double DASH_SPEED = 2.5;
    /**
     * Vertical speed is set outright, not added, so a dash from a fall or jump always starts with
     * this lift.
     */
    private static final double DASH_LIFT = 0.6;
    /**
     * The box is grown this far on every side of the player's box as it stands when the delayed
     * hit runs, not where the dash began.
     */
    private static final double DASH_RADIUS_T2 = 2.5;
    /**
     * Base value; AbilityMath.damage scales it before it is applied.
     */
    private static final float DASH_DAMAGE_T2 = 2.0f;

    // ---- Breezy ----
    private static final double BREEZY_LIFT = 2.0;
    /**
     * 200 ticks is 10 seconds, enough to cover the fall from Breezy's lift.
     */
    private static final int BREEZY_IMMUNITY_TICKS = 200; // 10s fall immunity

    // ---- Slicing Gale ----
    private static final double GALE_RANGE = 14.0;
    private static final float GALE_DAMAGE = 6.0f;
    /**
     * Passed through AbilityMath.knockback and added to the target's existing horizontal motion.
     */
    private static final double GALE_KNOCKBACK = 1.3;
    /**
     * ARGB colour of the tracer dust.
     */
    private static final int GALE_WHITE = 0xFFFFFFF0;

    // ---- Wind Gust ----
    private static final double GUST_RADIUS = 7.0;
    /**
     * Larger than the gale's push because the gust hits everything around the caster at once.
     */
    private static final double GUST_KNOCKBACK = 2.6;
    private static final float GUST_DAMAGE = 3.0f;

    private PuffAbilities() {}

    /** Binds Puff's abilities to the registry. */
    public static void register(GemType type) {
        // Dash alone uses register; the tier passed to each handler is what Dash checks for its
        // tier-2 follow-up.
        AbilityRegistry.register(type, AbilityContext.SLOT_PRIMARY, "dash", PuffAbilities::dash);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_SECONDARY, "breezy", PuffAbilities::breezy);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_TERTIARY, "slicingGale", PuffAbilities::slicingGale);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_QUATERNARY, "windGust", PuffAbilities::windGust);
    }

    // -----------------------------------------------------------------
    // Dash — lunge forward along the look direction + a puff of cloud.
    // T2: shortly after, damages enemies nearby.
    // -----------------------------------------------------------------

    private static int dash(ServerPlayer player, int tier) {
        // Only the horizontal part of the look is used, scaled to full speed: looking at (0.6,
        // -0.8, 0) gives horizontal 0.6 and a launch of (2.5, 0.6, 0), so looking down does not
        // shorten the dash.
        Vec3 look = player.getLookAngle();
        double horizontal = Math.hypot(look.x, look.z);
        // Looking straight up or down leaves almost no horizontal part, so the player only gets
        // the lift and no division by near-zero happens.
        Vec3 launch = horizontal > 0.001
                ? new Vec3(look.x / horizontal * DASH_SPEED, DASH_LIFT, look.z / horizontal * DASH_SPEED)
                : new Vec3(0, DASH_LIFT, 0);
        launch(player, launch);

        ServerLevel level = player.level();
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, ParticleTypes.CLOUD,
                player.getX(), player.getY() + 0.4, player.getZ(), 42, 0.4, 0.2, 0.4, 0.01);

        // Only tier exactly 2 gets the follow-up hit.
        if (tier == 2) {
            // Slight delay so the hit lands after the lunge.
            AbilityTaskScheduler.oneShot(player, 5, () -> {
                // Runs 5 ticks later against the level captured at cast time, using the player's
                // position at that moment.
                List<Entity> hit = level.getEntities(player,
                        player.getBoundingBox().inflate(DASH_RADIUS_T2),
                        e -> e instanceof LivingEntity && Targeting.isEnemyOf(player, e));
                for (Entity entity : hit) {
                    ((LivingEntity) entity).hurtServer(level, player.damageSources().playerAttack(player),
                            AbilityMath.damage(DASH_DAMAGE_T2));
                }
            });
        }
        return DASH_COOLDOWN_TICKS;
    }

    /** Sets the player's velocity and logs it so a no-op launch is visible in the log. */
    private static void launch(ServerPlayer player, Vec3 velocity) {
        // Velocity is replaced, not added, so callers build the full vector they want.
        player.setDeltaMovement(velocity);
        // Flagging hurtMarked makes the server send the new velocity to the client; without it the
        // launch would not reach the player.
        player.hurtMarked = true;
        LOGGER.info("launch applied: {}", velocity);
    }

    // ----------------------------------------------------------------
    // Breezy — huge vertical leap + 10s fall immunity
    // ----------------------------------------------------------------

    private static int breezy(ServerPlayer player, int tier) {
        // Horizontal momentum is kept and only the vertical part is replaced, so a running player
        // leaps forward as well as up.
        Vec3 motion = player.getDeltaMovement();
        launch(player, new Vec3(motion.x, BREEZY_LIFT, motion.z));
        PassiveManager.grantFallImmunity(player, BREEZY_IMMUNITY_TICKS);

        ServerLevel level = player.level();
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, ParticleTypes.CLOUD,
                player.getX(), player.getY() + 0.4, player.getZ(), 48, 0.5, 0.3, 0.5, 0.01);
        return BREEZY_COOLDOWN_TICKS;
    }

    // ----------------------------------------------------------------
    // Slicing Gale — wind blade along the look ray; hits everything
    // in its path (pierce), tracer is white dust
    // ----------------------------------------------------------------

    private static int slicingGale(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 endPoint = Targeting.beamEnd(player, GALE_RANGE);

        // Every living entity along the 14-block ray is struck; only if none is found does it fall
        // back to the enemy nearest the beam end within 3.5 blocks.
        List<LivingEntity> struck = Targeting.raycastAll(player, GALE_RANGE);
        if (struck.isEmpty()) {
            LivingEntity near = Targeting.nearestEnemyAt(player, endPoint, 3.5);
            if (near != null) {
                struck = List.of(near);
                endPoint = near.getBoundingBox().getCenter();
            }
        }

        ParticleBudget.Session fx = ParticleBudget.newSession();
        for (LivingEntity target : struck) {
            // A hit that hurtServer rejects gets no knockback and does not move the tracer end, so
            // the tracer stops at the last target actually damaged.
            if (!target.hurtServer(level, player.damageSources().playerAttack(player),
                    AbilityMath.damage(GALE_DAMAGE))) {
                continue;
            }
            endPoint = target.getBoundingBox().getCenter();
            if (target.isAlive() && !target.isRemoved()) {
                Vec3 push = target.position().subtract(player.position());
                double horizontal = Math.hypot(push.x, push.z);
                if (horizontal > 0.001) {
                    Vec3 motion = target.getDeltaMovement();
                    // The floor on vertical speed lifts targets at least 0.25 without cancelling a
                    // stronger upward motion they already had.
                    target.setDeltaMovement(
                            motion.x + push.x / horizontal * AbilityMath.knockback(GALE_KNOCKBACK),
                            Math.max(motion.y, 0.25),
                            motion.z + push.z / horizontal * AbilityMath.knockback(GALE_KNOCKBACK));
                }
            }
        }

        // The tracer runs from the eye to the end point, one dust every 0.6 blocks from 1 block
        // out: over 14 blocks that is d = 1.0, 1.6 up to 13.6, so 22 spawns.
        Vec3 gale = endPoint.subtract(eye);
        double distance = gale.length();
        if (distance > 0.001) {
            Vec3 direction = gale.normalize();
            for (double d = 1.0; d < distance; d += 0.6) {
                ParticleBudget.spawn(fx, level, new DustParticleOptions(GALE_WHITE, 1.3f),
                        eye.x + direction.x * d, eye.y + direction.y * d, eye.z + direction.z * d,
                        2, 0.06, 0.06, 0.06, 0.0);
            }
        }
        ParticleBudget.spawn(fx, level, ParticleTypes.POOF,
                endPoint.x, endPoint.y, endPoint.z, 42, 0.7, 0.7, 0.7, 0.04);
        // A null player means the sound is sent to everyone nearby, the caster included.
        level.playSound(null, endPoint.x, endPoint.y, endPoint.z,
                SoundEvents.WIND_CHARGE_BURST, SoundSource.PLAYERS, 0.7f, 1.1f);
        return GALE_COOLDOWN_TICKS;
    }

    // ----------------------------------------------------------------
    // Wind Gust — knockback wave in every direction around the player
    // ----------------------------------------------------------------

    private static int windGust(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        Vec3 center = player.position().add(0, 1.0, 0);

        // The search area is a box grown 7 blocks on each side, so its corners reach further than
        // the drawn ring of radius 7.
        List<Entity> candidates = level.getEntities(player,
                player.getBoundingBox().inflate(GUST_RADIUS),
                e -> e instanceof LivingEntity && Targeting.isEnemyOf(player, e));
        for (Entity entity : candidates) {
            LivingEntity target = (LivingEntity) entity;
            // The result of hurtServer is not checked here, so any target still alive is pushed
            // whether or not the hit counted.
            target.hurtServer(level, player.damageSources().playerAttack(player),
                    AbilityMath.damage(GUST_DAMAGE));
            Vec3 push = target.position().subtract(player.position());
            double horizontal = Math.hypot(push.x, push.z);
            // Here 0.35 is added to vertical speed, while the gale only sets a floor on it.
            if (horizontal > 0.001 && target.isAlive()) {
                Vec3 motion = target.getDeltaMovement();
                target.setDeltaMovement(
                        motion.x + push.x / horizontal * AbilityMath.knockback(GUST_KNOCKBACK),
                        motion.y + 0.35,
                        motion.z + push.z / horizontal * AbilityMath.knockback(GUST_KNOCKBACK));
            }
        }

        ParticleBudget.Session fx = ParticleBudget.newSession();
        // 72 points spaced 5 degrees apart mark the gust radius around the caster.
        for (int i = 0; i < 72; i++) {
            double angle = (i / 72.0) * Math.PI * 2;
            ParticleBudget.spawn(fx, level, ParticleTypes.CLOUD,
                    center.x + Math.cos(angle) * GUST_RADIUS, player.getY() + 0.6,
                    center.z + Math.sin(angle) * GUST_RADIUS, 4, 0.6, 0.2, 0.6, 0.02);
        }
        ParticleBudget.spawn(fx, level, ParticleTypes.POOF,
                center.x, center.y, center.z, 60, 0.8, 0.6, 0.8, 0.05);
        return WIND_GUST_COOLDOWN_TICKS;
    }
}
