/*
 * Implements the four Astra gem abilities and the shared state behind them. register binds
 * daggers, blink, drift and voidField to the four ability slots, and each of these returns a
 * cooldown constant (voidField returns 0 if its task cannot be scheduled). Blink launches an
 * invisible fireball tagged with BLISS_BLINK and moves its owner to wherever that fireball ends
 * up: either a scheduled range check or the public blinkImpactBlock and blinkImpactEntity hooks.
 * The void field fills static UUID-keyed maps that isVoidSuppressed reads, and onCleanup or
 * clearVoidField empty them again.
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
import com.dalveto.blissgems.passive.PassiveManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static holder only; the private constructor prevents instances, and all state lives in static
 * fields shared by every player.
 */
public final class AstraAbilities {
    /**
     * Durations are written as seconds times 20 server ticks, so daggers returns 80 and void
     * returns 1800.
     */
    public static final int DAGGERS_COOLDOWN_TICKS = 4 * 20;
    public static final int BLINK_COOLDOWN_TICKS = 15 * 20;
    public static final int DRIFT_COOLDOWN_TICKS = 25 * 20;
    public static final int VOID_COOLDOWN_TICKS = 90 * 20;
    private static final double DAGGER_RANGE = 15.0;
    private static final float DAGGER_DAMAGE = 4.0F;
    private static final double BLINK_RANGE = 50.0;
    private static final double BLINK_SPEED = 5.2;
    private static final int BLINK_FLIGHT_TICKS = 16;
    /**
     * tagTarget truncates this to 30 once-per-second overlay runs.
     */
    private static final double TAG_SECONDS = 30.0;
    private static final double SPOOK_RADIUS = 8.0;
    private static final double SPOOK_SECONDS = 3.0;
    private static final double DRIFT_POWER = 2.8;
    private static final double DRIFT_LIFT = 0.35;
    // Marks fireballs launched by blink so impact handlers can recognise them.
    private static final AttachmentType<Boolean> BLISS_BLINK = AttachmentRegistry.create(Identifier.withDefaultNamespace("bliss_blink"));
    private static final int DRIFT_INVIS_TICKS = 60;
    private static final int DRIFT_FALL_IMMUNE_TICKS = 120;
    /**
     * The same radius serves as the hit distance in voidTick and as the radius of its particle
     * ring.
     */
    private static final double VOID_RADIUS = 8.0;
    private static final int VOID_TICKS = 160;
    private static final int ASTRA_PURPLE = 0xFF6A0BB8;
    /**
     * Maps a caster's UUID to the UUID of the player they tagged, holding at most one tag per
     * caster. A new tag overwrites the old one.
     */
    private static final Map<UUID, UUID> TAG_TARGET = new HashMap<>();
    /**
     * Maps each suppressed victim to the caster and tick that suppress them. A victim has at most
     * one entry, so the most recent caster wins.
     */
    private static final Map<UUID, VoidEntry> VOID_SUPPRESSION = new HashMap<>();
    /**
     * Victims who have already been sent the nullified message. clearVoidField trims this set to
     * the victims still in VOID_SUPPRESSION.
     */
    private static final Set<UUID> VOID_MESSAGED = new HashSet<>();

    private AstraAbilities() {
    }

    public static void register(GemType type) {
        AbilityRegistry.register(type, AbilityContext.SLOT_PRIMARY, "daggers", AstraAbilities::daggers);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_SECONDARY, "blink", AstraAbilities::blink);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_TERTIARY, "drift", AstraAbilities::drift);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_QUATERNARY, "void", AstraAbilities::voidField);
    }

    /**
     * Casts three rays from the eye and shares one particle session across them. A ray that
     * reaches an entity hurts it once; if the same entity is found by two rays, it is hurt twice.
     */
    private static int daggers(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        Vec3 eye = player.getEyePosition();
        ParticleBudget.Session fx = ParticleBudget.newSession();
        // The -15, 0 and +15 degree offsets are yaw-only, so all three rays keep the player's
        // pitch.
        for (double spreadDegrees : new double[]{-15.0, 0.0, 15.0}) {
            Vec3 dir = rotateYaw(look, Math.toRadians(spreadDegrees));
            Vec3 end = eye.add(dir.scale(DAGGER_RANGE));
            LivingEntity target = Targeting.raycast(player, dir, DAGGER_RANGE);
            if (target == null) {
                // When the ray finds nothing, the nearest enemy within 2.5 blocks of the ray's end
                // point is taken instead.
                target = Targeting.nearestEnemyAt(player, end, 2.5);
            }
            // The trail dots sit at distances 2, 5, 8, 11 and 14, which is five points short of
            // the 15-block range.
            for (double d = 2.0; d < DAGGER_RANGE; d += 3.0) {
                ParticleBudget.spawn(fx, level, new DustParticleOptions(ASTRA_PURPLE, 0.8f), eye.x + dir.x * d, eye.y + dir.y * d, eye.z + dir.z * d, 1, 0.04, 0.04, 0.04, 0.0);
            }
            if (target != null) {
                target.hurtServer(level, player.damageSources().playerAttack(player), AbilityMath.damage(DAGGER_DAMAGE));
                Vec3 at = target.getBoundingBox().getCenter();
                ParticleBudget.spawn(fx, level, new DustParticleOptions(ASTRA_PURPLE, 1.3f), at.x, at.y, at.z, 45, 0.5, 0.5, 0.5, 0.0);
                ParticleBudget.spawn(fx, level, ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, 18, 0.4, 0.4, 0.4, 0.03);
                // A hit skips the miss puff that would otherwise be drawn at the ray's end point.
                continue;
            }
            ParticleBudget.spawn(fx, level, new DustParticleOptions(ASTRA_PURPLE, 1.0f), end.x, end.y, end.z, 21, 0.5, 0.5, 0.5, 0.0);
        }
        return DAGGERS_COOLDOWN_TICKS;
    }

    /**
     * Rotates about the vertical axis and leaves y unchanged, so the length is preserved. For
     * example, (0,0,1) rotated by 90 degrees gives (-1,0,0).
     */
    private static Vec3 rotateYaw(Vec3 v, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vec3(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin);
    }

    /**
     * Spawns an invisible fireball at eye height minus 0.1 and tags it with BLISS_BLINK. The
     * teleport happens in one of three ways: a block or entity impact through the hook methods,
     * the range check in the repeating task, or not at all if the cleanup one-shot discards the
     * ball first.
     */
    private static int blink(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        LargeFireball ball = new LargeFireball(level, player, look.scale(BLINK_SPEED), 0);
        ball.snapTo(player.getX(), player.getEyeY() - 0.1, player.getZ(), player.getYRot(), player.getXRot());
        // Velocity is set again after snapTo, so the ball carries the look direction scaled by
        // BLINK_SPEED when it enters the level.
        ball.setDeltaMovement(look.scale(BLINK_SPEED));
        ball.setInvisible(true);
        ball.setAttached(BLISS_BLINK, true);
        level.addFreshEntity(ball);
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.5f, 1.6f);
        Vec3 origin = ball.position();
        // A one-element array lets the lambda flip the flag. Once it is set, later polls return at
        // once, so the player is not teleported twice.
        boolean[] resolved = new boolean[]{false};
        AbilityTaskScheduler.repeating(player, 1, BLINK_FLIGHT_TICKS, () -> {
            // An impact hook or blinkResolve discards the ball, which makes every remaining poll a
            // no-op.
            if (resolved[0] || !ball.isAlive() || ball.isRemoved()) {
                return;
            }
            ParticleBudget.Session fx = ParticleBudget.newSession();
            ParticleBudget.spawn(fx, level, new DustParticleOptions(ASTRA_PURPLE, 0.9f), ball.getX(), ball.getY(), ball.getZ(), 2, 0.06, 0.06, 0.06, 0.0);
            // Teleport once the fireball has travelled the full blink range without hitting anything.
            if (ball.position().distanceToSqr(origin) >= BLINK_RANGE * BLINK_RANGE) {
                resolved[0] = true;
                blinkResolve(player, ball);
            }
        });
        // Runs 30 ticks after the flight window and removes a ball that neither hit anything nor
        // reached range. In that case the player does not move.
        AbilityTaskScheduler.oneShot(player, BLINK_FLIGHT_TICKS + 30, () -> {
            if (ball.isAlive()) {
                ball.discard();
            }
        });
        return BLINK_COOLDOWN_TICKS;
    }

    /**
     * Teleports first, using the ball's current position, and only then discards the ball.
     */
    private static void blinkResolve(ServerPlayer player, LargeFireball ball) {
        doBlink(player, safeFeet(player, ball.position()));
        ball.discard();
    }

    /**
     * Returns false and leaves a fireball alone unless it carries the BLISS_BLINK attachment. A
     * tagged ball is always discarded and true is returned, but its owner is teleported only if it
     * is a living ServerPlayer. The arrival point is the impact point lifted by safeFeet.
     */
    public static boolean blinkImpactBlock(LargeFireball ball, Vec3 at) {
        if (!Boolean.TRUE.equals(ball.getAttached(BLISS_BLINK))) {
            return false;
        }
        Entity entity = ball.getOwner();
        if (entity instanceof ServerPlayer player) {
            if (player.isAlive() && !player.isRemoved()) {
                doBlink(player, safeFeet(player, at));
            }
        }
        // The level is cast to ServerLevel, so this hook is only valid on the server side.
        ServerLevel level = (ServerLevel) ball.level();
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, new DustParticleOptions(ASTRA_PURPLE, 1.2f), at.x, at.y + 0.5, at.z, 30, 0.5, 0.5, 0.5, 0.0);
        ball.discard();
        return true;
    }

    /**
     * Works like blinkImpactBlock, except the search starts at the hit entity's mid-height. For an
     * entity 1.8 tall standing at y=64, safeFeet starts at y=64.9.
     */
    public static boolean blinkImpactEntity(LargeFireball ball, Entity hit) {
        if (!Boolean.TRUE.equals(ball.getAttached(BLISS_BLINK))) {
            return false;
        }
        Entity entity = ball.getOwner();
        if (entity instanceof ServerPlayer player) {
            if (player.isAlive() && !player.isRemoved()) {
                doBlink(player, safeFeet(player, hit.position().add(0.0, hit.getBbHeight() * 0.5, 0.0)));
            }
        }
        ServerLevel level = (ServerLevel) ball.level();
        Vec3 at = hit.getBoundingBox().getCenter();
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, new DustParticleOptions(ASTRA_PURPLE, 1.2f), at.x, at.y, at.z, 30, 0.5, 0.5, 0.5, 0.0);
        ball.discard();
        return true;
    }

    // Searches up to three blocks upward for a spot the player can stand in.
    private static Vec3 safeFeet(ServerPlayer player, Vec3 pos) {
        // Tries four candidates, dy = 0, 1, 2 and 3, and returns the first safe one. If none
        // passes, the unmodified position is returned.
        for (int dy = 0; dy <= 3; ++dy) {
            Vec3 candidate = pos.add(0.0, dy, 0.0);
            if (isSafeSpot(player, candidate)) {
                return candidate;
            }
        }
        return pos;
    }

    /**
     * A spot is safe when its y lies inside the dimension's usable range and neither sample point
     * has a collision shape or lava. For minY -64 and height 384, the valid y range is -63 to 319.
     */
    private static boolean isSafeSpot(ServerPlayer player, Vec3 feetPos) {
        ServerLevel level = player.level();
        int minY = 1 + level.dimensionType().minY();
        int maxY = level.dimensionType().minY() + level.dimensionType().height() - 1;
        if (feetPos.y < minY || feetPos.y > maxY) {
            return false;
        }
        // Samples just above the feet (+0.05) and at head height (+1.8). With feet at y=64.0,
        // these are the blocks at y=64 and y=65.
        BlockState feetBlock = level.getBlockState(BlockPos.containing(feetPos.x, feetPos.y + 0.05, feetPos.z));
        BlockState headBlock = level.getBlockState(BlockPos.containing(feetPos.x, feetPos.y + 1.8, feetPos.z));
        if (!feetBlock.getCollisionShape(level, BlockPos.containing(feetPos.x, feetPos.y + 0.05, feetPos.z)).isEmpty() || !headBlock.getCollisionShape(level, BlockPos.containing(feetPos.x, feetPos.y + 1.8, feetPos.z)).isEmpty()) {
            return false;
        }
        return !feetBlock.getFluidState().is(Fluids.LAVA) && !headBlock.getFluidState().is(Fluids.LAVA);
    }

    /**
     * Effects are played at the departure point before teleportTo and at the arrival point after
     * it. The move stays within the player's current level.
     */
    private static void doBlink(ServerPlayer player, Vec3 arrivalFeet) {
        ServerLevel level = player.level();
        Vec3 departure = player.position();
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, new DustParticleOptions(ASTRA_PURPLE, 1.2f), departure.x, departure.y + 1.0, departure.z, 36, 0.4, 0.8, 0.4, 0.0);
        level.playSound(null, departure.x, departure.y + 1.0, departure.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6f, 1.4f);
        player.teleportTo(arrivalFeet.x, arrivalFeet.y, arrivalFeet.z);
        ParticleBudget.spawn(fx, level, new DustParticleOptions(ASTRA_PURPLE, 1.2f), arrivalFeet.x, arrivalFeet.y + 1.0, arrivalFeet.z, 36, 0.4, 0.8, 0.4, 0.0);
        ParticleBudget.spawn(fx, level, ParticleTypes.REVERSE_PORTAL, arrivalFeet.x, arrivalFeet.y + 1.0, arrivalFeet.z, 18, 0.3, 0.5, 0.3, 0.02);
    }

    /**
     * Gives every living enemy of the player in a box around the point 60 ticks of blindness and
     * nausea. The box reaches 8 blocks out horizontally, 4 below and 5 above. The player is
     * excluded from the entity query.
     */
    private static void spookNear(ServerPlayer player, ServerLevel level, Vec3 point) {
        int ticks = (int) (SPOOK_SECONDS * 20);
        List<Entity> enemies = level.getEntities(player, new AABB(point.x - SPOOK_RADIUS, point.y - 4.0, point.z - SPOOK_RADIUS, point.x + SPOOK_RADIUS, point.y + 5.0, point.z + SPOOK_RADIUS), e -> e instanceof LivingEntity && Targeting.isEnemyOf(player, e));
        ParticleBudget.Session fx = ParticleBudget.newSession();
        for (Entity entity : enemies) {
            LivingEntity target = (LivingEntity) entity;
            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, ticks, 0, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, ticks, 0, false, true));
            ParticleBudget.spawn(fx, level, ParticleTypes.SOUL, target.getX(), target.getY() + 1.0, target.getZ(), 9, 0.3, 0.3, 0.3, 0.02);
        }
    }

    /**
     * Records the tag, then updates the caster's overlay every 20 ticks for 30 runs. Each run
     * looks the victim up again by UUID. If the victim is offline, in another level or dead, the
     * tag is dropped; otherwise the overlay shows the victim's name, an arrow and the distance.
     * After the last countdown run the tag is removed.
     */
    private static void tagTarget(ServerPlayer caster, ServerPlayer target) {
        UUID casterId = caster.getUUID();
        UUID targetId = target.getUUID();
        TAG_TARGET.put(casterId, targetId);
        int runs = (int) TAG_SECONDS;
        int[] remaining = new int[]{runs};
        AbilityTaskScheduler.repeating(caster, 20, runs, () -> {
            ServerPlayer victim = caster.level().getServer().getPlayerList().getPlayer(targetId);
            if (victim == null || victim.level() != caster.level() || !victim.isAlive()) {
                TAG_TARGET.remove(casterId);
                return;
            }
            // Locale.ROOT keeps the distance formatted with a dot, for example 12.3, whatever the
            // server's locale is.
            caster.sendOverlayMessage(Component.literal(Messages.get("astra.tag-overlay", "player", victim.getGameProfile().name(), "arrow", directionArrow(caster, victim), "distance", String.format(Locale.ROOT, "%.1f", caster.distanceTo(victim)))));
            if (--remaining[0] <= 0) {
                TAG_TARGET.remove(casterId);
            }
        });
    }

    // Picks an arrow pointing toward the victim relative to where the caster is looking.
    private static String directionArrow(ServerPlayer caster, ServerPlayer victim) {
        Vec3 look = caster.getLookAngle();
        Vec3 to = victim.position().subtract(caster.position());
        // Both yaws use atan2(-x, z), so the direction along +z is 0. A victim toward -x while the
        // caster looks along +z gives a relative angle of +π/2.
        double lookYaw = Math.atan2(-look.x, look.z);
        double toYaw = Math.atan2(-to.x, to.z);
        double relative = toYaw - lookYaw;
        // Wraps the difference into the range (-π, π] so the sector tests below work across the ±π
        // seam.
        while (relative > Math.PI) {
            relative -= Math.PI * 2;
        }
        while (relative < -Math.PI) {
            relative += Math.PI * 2;
        }
        // The four 90° sectors are: within 45° of straight ahead gets the first string, (45°,135°]
        // the second, [-135°,-45°) the third, and anything behind gets the fourth.
        if (relative >= -Math.PI / 4 && relative <= Math.PI / 4) {
            return "\u2191";
        }
        if (relative > Math.PI / 4 && relative <= Math.PI * 3 / 4) {
            return "\u2192";
        }
        if (relative < -Math.PI / 4 && relative >= -Math.PI * 3 / 4) {
            return "\u2190";
        }
        return "\u2193";
    }

    /**
     * Launches along the horizontal look direction at a fixed speed of 2.8 with a fixed lift of
     * 0.35, so pitch does not change the speed. Looking 45° down along +z gives (0, 0.35, 2.8).
     * Looking nearly straight up or down (horizontal ≤ 0.001) gives only the lift.
     */
    private static int drift(ServerPlayer player, int tier) {
        Vec3 look = player.getLookAngle();
        double horizontal = Math.hypot(look.x, look.z);
        Vec3 launch = horizontal > 0.001 ? new Vec3(look.x / horizontal * DRIFT_POWER, DRIFT_LIFT, look.z / horizontal * DRIFT_POWER) : new Vec3(0.0, DRIFT_LIFT, 0.0);
        player.setDeltaMovement(launch);
        // Invisibility lasts 60 ticks with its particles hidden but its icon shown. Fall immunity
        // lasts twice as long, 120 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, DRIFT_INVIS_TICKS, 0, false, false, true));
        PassiveManager.grantFallImmunity(player, DRIFT_FALL_IMMUNE_TICKS);
        ServerLevel level = player.level();
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, new DustParticleOptions(ASTRA_PURPLE, 1.3f), player.getX(), player.getY() + 1.0, player.getZ(), 54, 0.5, 0.8, 0.5, 0.0);
        ParticleBudget.spawn(fx, level, ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1.0, player.getZ(), 24, 0.4, 0.6, 0.4, 0.05);
        return DRIFT_COOLDOWN_TICKS;
    }

    /**
     * Runs voidTick 8 times (160 / 20), once every 20 ticks, and reuses the single particle
     * session created here. After the eighth run this caster's suppression entries are cleared.
     */
    private static int voidField(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, new DustParticleOptions(ASTRA_PURPLE, 1.2f), player.getX(), player.getY() + 1.0, player.getZ(), 60, 2.4, 1.0, 2.4, 0.0);
        int runs = VOID_TICKS / 20;
        int[] runsLeft = new int[]{runs};
        boolean scheduled = AbilityTaskScheduler.repeating(player, 20, runs, () -> {
            voidTick(player, level, fx);
            if (--runsLeft[0] <= 0) {
                clearVoidField(player.getUUID());
            }
        });
        // If the scheduler refuses the task, 0 is returned instead of the cooldown.
        if (!scheduled) {
            return 0;
        }
        return VOID_COOLDOWN_TICKS;
    }

    /**
     * Each run gives every other player in the same level within 8 blocks of the caster's chest 40
     * ticks of Mining Fatigue II and Weakness. It also marks them suppressed until now + 40. With
     * the 20-tick period, successive runs overlap and renew these without gaps.
     */
    private static void voidTick(ServerPlayer caster, ServerLevel level, ParticleBudget.Session fx) {
        MinecraftServer server = level.getServer();
        int now = server.getTickCount();
        Vec3 center = caster.position().add(0.0, 1.0, 0.0);
        for (ServerPlayer victim : server.getPlayerList().getPlayers()) {
            // Players within VOID_RADIUS of a point one block above the caster's feet are hit; the
            // caster is always skipped.
            if (victim == caster || victim.level() != level || victim.distanceToSqr(center) > VOID_RADIUS * VOID_RADIUS) continue;
            victim.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 40, 1, false, true));
            victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, true));
            markVoidSuppressed(victim, caster.getUUID(), now + 40);
            // Set.add returns false for a victim already in the set, so the message is sent only
            // once while that victim stays suppressed.
            if (!VOID_MESSAGED.add(victim.getUUID())) continue;
            victim.sendSystemMessage(Component.literal(Messages.get("astra.void-nullified")));
        }
        // The angle is i / 16 × 2π, so the 48 iterations go around three times. They draw 16
        // distinct ring points, each three times; for example, i = 0, 16 and 32 coincide.
        for (int i = 0; i < 48; ++i) {
            double angle = i / 16.0 * Math.PI * 2;
            ParticleBudget.spawn(fx, level, new DustParticleOptions(ASTRA_PURPLE, 2.0f), caster.getX() + Math.cos(angle) * VOID_RADIUS, caster.getY() + 0.3, caster.getZ() + Math.sin(angle) * VOID_RADIUS, 2, 0.1, 0.1, 0.1, 0.0);
        }
    }

    /**
     * Overwrites any earlier entry. Clearing an earlier caster's field then no longer removes a
     * victim that a later caster has claimed.
     */
    private static void markVoidSuppressed(ServerPlayer victim, UUID caster, int untilTick) {
        VOID_SUPPRESSION.put(victim.getUUID(), new VoidEntry(caster, untilTick));
    }

    public static boolean isVoidSuppressed(ServerPlayer player, int nowTick) {
        VoidEntry entry = VOID_SUPPRESSION.get(player.getUUID());
        // The comparison is strict. An entry marked at tick 100 expires at 140, so the victim is
        // suppressed at tick 139 and not at 140. Expired entries stay in the map until a clear.
        return entry != null && entry.untilTick() > nowTick;
    }

    public static boolean isVoidSuppressed(ServerPlayer player) {
        // Uses the same server tick counter that voidTick uses to stamp untilTick.
        return isVoidSuppressed(player, player.level().getServer().getTickCount());
    }

    /**
     * Removes the void fields this player cast, their own suppression and message flag, and the
     * tag they hold as a caster. Tags naming this player are dropped by the tag task's next run
     * once the lookup fails.
     */
    public static void onCleanup(ServerPlayer player) {
        UUID id = player.getUUID();
        clearVoidField(id);
        VOID_SUPPRESSION.keySet().removeIf(victim -> victim.equals(id));
        VOID_MESSAGED.remove(id);
        TAG_TARGET.remove(id);
    }

    /**
     * Drops every suppression whose caster matches, then trims the message set to the victims
     * still suppressed. Freed victims are messaged again by a later field.
     */
    private static void clearVoidField(UUID caster) {
        VOID_SUPPRESSION.entrySet().removeIf(entry -> entry.getValue().caster().equals(caster));
        VOID_MESSAGED.retainAll(VOID_SUPPRESSION.keySet());
    }

    /**
     * Pairs the suppressing caster with the first tick at which the suppression no longer applies.
     */
    private record VoidEntry(UUID caster, int untilTick) {
    }
}
