package com.dalveto.blissgems.abilities;

import com.dalveto.blissgems.GemType;
import com.dalveto.blissgems.ability.AbilityContext;
import com.dalveto.blissgems.ability.AbilityMath;
import com.dalveto.blissgems.ability.AbilityRegistry;
import com.dalveto.blissgems.ability.Targeting;
import com.dalveto.blissgems.config.Messages;
import com.dalveto.blissgems.fx.ParticleBudget;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Strength tree:
 * <ul>
 *   <li><b>First-tier</b> — {@code bloodthorns}: an AoE burst scaled by the wielder's own health
 *       (healthy → hits harder) and slightly wider at tier 2.</li>
 *   <li><b>T2</b> — {@code frailer_chad}: with a target in sight, inflict Weakness I +
 *       Slowness II and Wither on it; with nobody in sight, gain Strength II + Resistance II.</li>
 *   <li><b>T2</b> — {@code warCry}: Strength I + Resistance I to nearby players, and a shockwave
 *       that hurts and slows nearby enemies.
 *       {@code berserk}: Strength IV + Speed II for 6s (50s cooldown).</li>
 * </ul>
 *
 * <p>All tuning lives here as constants.
 */
public final class StrengthAbilities {

    // ---- T1 (first-tier ability, level 0) -----------------------------------
    public static final int BLOODTHORNS_COOLDOWN_TICKS = 240;

    // ---- T2 -----------------------------------------------------------------
    public static final int FRAILER_COOLDOWN_TICKS = 360;
    /**
     * These are ticks at 20 per second: 400 is 20s, 700 is 35s and 1000 is 50s. The frailer_chad
     * slot gets FRAILER_COOLDOWN_TICKS or CHAD_COOLDOWN_TICKS depending on which branch fires.
     */
    public static final int CHAD_COOLDOWN_TICKS = 400;
    public static final int WAR_CRY_COOLDOWN_TICKS = 700;
    public static final int BERSERK_COOLDOWN_TICKS = 1_000;

    private static final double BLOODTHORNS_RADIUS_T2 = 6.0;
    private static final double BLOODTHORNS_RADIUS_T1 = 5.0;
    private static final double BLOODTHORNS_BASE_DAMAGE = 5.0;
    private static final double BLOODTHORNS_MIN_DAMAGE = 2.0;
    private static final double BLOODTHORNS_KNOCKBACK = 0.4;

    /**
     * This is the raycast reach for frailer. If nothing living is hit within it, the ability falls
     * back to chad.
     */
    private static final double FRAILER_RANGE = 15.0;
    private static final int FRAILER_WEAK_SLOW_TICKS = 500;
    private static final int FRAILER_WITHER_TICKS = 200;
    private static final int CHAD_DURATION_TICKS = 200;
    private static final int WAR_CRY_ALLY_TICKS = 240;
    private static final double WAR_CRY_ALLY_RADIUS = 10.0;
    private static final double WAR_CRY_ENEMY_RADIUS = 8.0;
    private static final int WAR_CRY_ENEMY_SLOW_TICKS = 60;
    private static final float WAR_CRY_ENEMY_DAMAGE = 6.0F;
    private static final int BERSERK_TICKS = 120;

    // Particle colour for the Strength effects.
    private static final int STRENGTH_RED = 0xFFC7000A;

    private StrengthAbilities() {
    }

    /** Registers the Strength tree's T1 + T2 implementations against {@code type}. */
    public static void register(GemType type) {
        AbilityRegistry.register(type, AbilityContext.SLOT_PRIMARY, "bloodthorns", StrengthAbilities::bloodthorns);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_SECONDARY, "frailer_chad", StrengthAbilities::secondary);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_TERTIARY, "warCry", StrengthAbilities::warCry);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_QUATERNARY, "berserk", StrengthAbilities::berserk);
    }

    /**
     * Only tier 2 uses the 6-block radius. Every other tier value gets 5.
     */
    private static int bloodthorns(ServerPlayer player, int tier) {
        // Tier 2 widens slightly and the damage is weighted by the wielder's health fraction
        // (clamped to 0.5–1.5, with a damage floor).
        double radius = tier == 2 ? BLOODTHORNS_RADIUS_T2 : BLOODTHORNS_RADIUS_T1;
        // With 20/20 health the fraction is 1.0, giving 5.0 damage. With 4/20 it is 0.2, which
        // clamps to 0.5 and gives 2.5 damage.
        double healthFraction = Math.clamp(player.getHealth() / player.getMaxHealth(), 0.5, 1.5);
        float damage = (float) Math.max(BLOODTHORNS_MIN_DAMAGE, BLOODTHORNS_BASE_DAMAGE * healthFraction);
        ServerLevel level = player.level();
        // The caster is left out of the results. The area is a box grown by the radius on each
        // axis.
        List<Entity> targets = level.getEntities(player, player.getBoundingBox().inflate(radius),
                (e) -> e instanceof LivingEntity && Targeting.isEnemyOf(player, e));
        ParticleBudget.Session fx = ParticleBudget.newSession();
        for (Entity entity : targets) {
            LivingEntity target = (LivingEntity) entity;
            // The raw damage passes through AbilityMath.damage before it is dealt, and the caster
            // is credited as the attacker.
            target.hurtServer(level, player.damageSources().playerAttack(player), AbilityMath.damage(damage));
            // The hit may have killed or removed the target, so knockback only goes to targets
            // still alive and in the world.
            if (target.isAlive() && !target.isRemoved()) {
                Vec3 away = target.position().subtract(player.position());
                double horizontal = Math.hypot(away.x, away.z);
                // This guards the division below. A target almost directly above or below the
                // caster has no horizontal direction to be pushed along.
                if (horizontal > 0.001) {
                    Vec3 velocity = target.getDeltaMovement();
                    // A push along the unit vector away from the caster is added to the current
                    // horizontal velocity. The vertical speed is replaced outright with a fixed
                    // 0.1 lift.
                    target.setDeltaMovement(
                            velocity.x + away.x / horizontal * AbilityMath.knockback(BLOODTHORNS_KNOCKBACK),
                            0.1,
                            velocity.z + away.z / horizontal * AbilityMath.knockback(BLOODTHORNS_KNOCKBACK));
                }
            }
        }
        // Crimson burst around the caster.
        ParticleBudget.spawn(fx, level, new DustParticleOptions(STRENGTH_RED, 1.2F),
                player.getX(), player.getY() + 1.0, player.getZ(), 72, 0.5, 0.8, 0.5, 0.0);
        return BLOODTHORNS_COOLDOWN_TICKS;
    }

    /**
     * Picks the ability at fire time: with a living target in a 15-block raycast →
     * {@code frailer} (Weakness I + Slowness II and Wither on the target). No target in sight →
     * {@code chad} (Strength II + Resistance II on ourselves).
     */
    private static int secondary(ServerPlayer player, int tier) {
        LivingEntity target = Targeting.raycast(player, FRAILER_RANGE);
        return target != null ? frailer(player, target) : chad(player);
    }

    private static int frailer(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.level();
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, FRAILER_WEAK_SLOW_TICKS, 0));
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, FRAILER_WEAK_SLOW_TICKS, 1));
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, FRAILER_WITHER_TICKS, 0));
        // Crimson burst over the target.
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, new DustParticleOptions(STRENGTH_RED, 1.2F),
                target.getX(), target.getY() + 1.0, target.getZ(), 48, 0.5, 0.8, 0.5, 0.0);
        return FRAILER_COOLDOWN_TICKS;
    }

    private static int chad(ServerPlayer player) {
        ServerLevel level = player.level();
        // Amplifier 1 gives Strength II and Resistance II, each lasting 10s.
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, CHAD_DURATION_TICKS, 1));
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, CHAD_DURATION_TICKS, 1));
        // Crimson aura around the caster.
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, new DustParticleOptions(STRENGTH_RED, 1.4F),
                player.getX(), player.getY() + 1.0, player.getZ(), 48, 0.5, 0.9, 0.5, 0.0);
        player.sendSystemMessage(Component.literal(Messages.get("strength.chad")));
        return CHAD_COOLDOWN_TICKS;
    }

    private static int warCry(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        // Rally nearby players: Strength I + Resistance I.
        level.getEntities(player, player.getBoundingBox().inflate(WAR_CRY_ALLY_RADIUS),
                (e) -> e instanceof ServerPlayer p && p.isAlive())
                .forEach((entity) -> {
                    ServerPlayer ally = (ServerPlayer) entity;
                    ally.addEffect(new MobEffectInstance(MobEffects.STRENGTH, WAR_CRY_ALLY_TICKS, 0));
                    ally.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, WAR_CRY_ALLY_TICKS, 0));
                });
        // And hit the enemies around the caster.
        List<Entity> enemies = level.getEntities(player, player.getBoundingBox().inflate(WAR_CRY_ENEMY_RADIUS),
                (e) -> e instanceof LivingEntity && Targeting.isEnemyOf(player, e));
        for (Entity entity : enemies) {
            LivingEntity target = (LivingEntity) entity;
            // Each enemy within the 8-block box takes 6 damage before AbilityMath scaling and gets
            // Slowness II for 3s.
            target.hurtServer(level, player.damageSources().playerAttack(player), AbilityMath.damage(WAR_CRY_ENEMY_DAMAGE));
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, WAR_CRY_ENEMY_SLOW_TICKS, 1));
        }
        // Shockwave ring at the enemy radius plus a sonic boom burst.
        ParticleBudget.Session fx = ParticleBudget.newSession();
        // There are 72 points spaced 5 degrees apart on a circle of WAR_CRY_ENEMY_RADIUS, with two
        // dust particles each, 144 in total. The circle only approximates the damage area, since
        // the enemy search is a box.
        for (int i = 0; i < 72; i++) {
            double angle = (i / 72.0) * Math.PI * 2.0;
            ParticleBudget.spawn(fx, level, new DustParticleOptions(STRENGTH_RED, 1.3F),
                    player.getX() + Math.cos(angle) * WAR_CRY_ENEMY_RADIUS, player.getY() + 1.2,
                    player.getZ() + Math.sin(angle) * WAR_CRY_ENEMY_RADIUS, 2, 0.3, 0.2, 0.3, 0.0);
        }
        ParticleBudget.spawn(fx, level, ParticleTypes.SONIC_BOOM,
                player.getX(), player.getY() + 1.0, player.getZ(), 30, 0.6, 0.6, 0.6, 0.0);
        return WAR_CRY_COOLDOWN_TICKS;
    }

    private static int berserk(ServerPlayer player, int tier) {
        // A short frenzy: big Strength for 6s, plus a Speed kick to close the gap.
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, BERSERK_TICKS, 3));
        // The call above uses amplifier 3 (Strength IV). Here amplifier 1 is Speed II, and both
        // last 6s.
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, BERSERK_TICKS, 1));
        ServerLevel level = player.level();
        // Crimson burst with flame licking up.
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, new DustParticleOptions(STRENGTH_RED, 1.5F),
                player.getX(), player.getY() + 1.0, player.getZ(), 84, 0.5, 1.2, 0.5, 0.0);
        ParticleBudget.spawn(fx, level, ParticleTypes.FLAME,
                player.getX(), player.getY() + 0.6, player.getZ(), 36, 0.3, 0.4, 0.3, 0.0);
        return BERSERK_COOLDOWN_TICKS;
    }
}
