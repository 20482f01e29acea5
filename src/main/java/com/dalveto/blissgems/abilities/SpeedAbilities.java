package com.dalveto.blissgems.abilities;

import com.dalveto.blissgems.GemType;
import com.dalveto.blissgems.ability.AbilityContext;
import com.dalveto.blissgems.ability.AbilityRegistry;
import com.dalveto.blissgems.ability.AbilityTaskScheduler;
import com.dalveto.blissgems.ability.Targeting;
import com.dalveto.blissgems.config.Messages;
import com.dalveto.blissgems.energy.EnergyManager;
import com.dalveto.blissgems.fx.ParticleBudget;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Speed tree: mobility and tempo.
 *
 * <ul>
 *   <li><b>First-tier</b> — {@code sedative}: a 10-block AoE that applies Slowness IV and
 *       Mining Fatigue III to enemies for 10s; 18s cooldown.</li>
 *   <li><b>T2s</b> — {@code speed_storm}: personal Speed VI for 10s (25s cooldown).
 *       {@code adrenaline}: +100 attack speed for 6s, with a Speed rank taken from the
 *       wielder's energy (level 1–10) (45s cooldown). {@code tailwind}: Speed II to players
 *       in a 12-block radius for 10s (20s cooldown).</li>
 * </ul>
 *
 * <p>The adrenaline attack-speed bonus is a transient attribute modifier on the player,
 * removed again after 6s by {@link #endAdrenaline(ServerPlayer)}.
 */
public final class SpeedAbilities {

    // ---- T1 (first-tier, level 0) -------------------------------------------
    public static final int SEDATIVE_COOLDOWN_TICKS = 360;

    // ---- T2s ----------------------------------------------------------------
    public static final int SPEED_STORM_COOLDOWN_TICKS = 500;
    /**
     * Cooldowns and durations are in server ticks at 20 per second: 900 is 45s, 400 is 20s, and
     * 120 is the 6s adrenaline window.
     */
    public static final int ADRENALINE_COOLDOWN_TICKS = 900;
    public static final int TAILWIND_COOLDOWN_TICKS = 400;
    public static final int ADRENALINE_TICKS = 120;

    private static final double SEDATIVE_RADIUS = 10.0;
    private static final int SEDATIVE_DURATION_TICKS = 200;
    private static final int SPEED_STORM_DURATION_TICKS = 200;
    private static final int TAILWIND_DURATION_TICKS = 200;
    private static final double TAILWIND_RADIUS = 12.0;
    /**
     * A fixed ID means a recast replaces the existing modifier instead of stacking a second +100,
     * and endAdrenaline can remove it by ID alone.
     */
    private static final Identifier ADRENALINE_MODIFIER_ID =
            Identifier.withDefaultNamespace("bliss_adrenaline_attack_speed");
    private static final double ADRENALINE_ATTACK_SPEED_BONUS = 100.0;

    // Particle colour for the Speed effects.
    private static final int SPEED_YELLOW = 0xFFF4FF1C;

    /**
     * Indexed by speedLevel - 1. The energy clamp to 1–10 keeps the index within 0–9, matching the
     * ten entries.
     */
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private SpeedAbilities() {
    }

    /** Registers the Speed tree's T1 + T2 implementations against {@code type}. */
    public static void register(GemType type) {
        AbilityRegistry.register(type, AbilityContext.SLOT_PRIMARY, "sedative", SpeedAbilities::sedative);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_SECONDARY, "speed_storm", SpeedAbilities::speedStorm);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_TERTIARY, "adrenaline", SpeedAbilities::adrenaline);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_QUATERNARY, "tailwind", SpeedAbilities::tailwind);
    }

    private static int sedative(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        // The caster passed as the first argument is left out of the results. The search area is
        // the caster's bounding box grown by 10 on every axis, so it is a box rather than a
        // sphere.
        List<Entity> targets = level.getEntities(player, player.getBoundingBox().inflate(SEDATIVE_RADIUS),
                (e) -> e instanceof LivingEntity && Targeting.isEnemyOf(player, e));
        for (Entity entity : targets) {
            LivingEntity target = (LivingEntity) entity;
            // Amplifiers are zero-based, so 3 gives Slowness IV and 2 gives Mining Fatigue III.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SEDATIVE_DURATION_TICKS, 3));
            target.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, SEDATIVE_DURATION_TICKS, 2));
        }
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, new DustParticleOptions(SPEED_YELLOW, 1.1F),
                player.getX(), player.getY() + 1.0, player.getZ(), 60, 0.6, 0.8, 0.6, 0.0);
        return SEDATIVE_COOLDOWN_TICKS;
    }

    private static int speedStorm(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        // Amplifier 5 is Speed VI.
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, SPEED_STORM_DURATION_TICKS, 5));
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, new DustParticleOptions(SPEED_YELLOW, 1.2F),
                player.getX(), player.getY() + 1.0, player.getZ(), 48, 0.5, 0.8, 0.5, 0.0);
        ParticleBudget.spawn(fx, level, ParticleTypes.ELECTRIC_SPARK,
                player.getX(), player.getY() + 1.0, player.getZ(), 24, 0.5, 0.8, 0.5, 0.0);
        return SPEED_STORM_COOLDOWN_TICKS;
    }

    private static int adrenaline(ServerPlayer player, int tier) {
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        // With no attack-speed attribute nothing is applied, and 0 is returned in place of the
        // cooldown.
        if (attackSpeed == null) {
            return 0;
        }
        // Level = current energy, clamped to 1–10.
        int speedLevel = Math.clamp(EnergyManager.energy(player), 1, 10);
        // Energy 7 gives speedLevel 7, amplifier 6, which is Speed VII. Energy of 0 or below still
        // gives Speed I, and anything above 10 caps at Speed X.
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, ADRENALINE_TICKS, speedLevel - 1));
        // The modifier is added before the cleanup task is scheduled, so the rollback below always
        // has something to remove.
        attackSpeed.addOrUpdateTransientModifier(new AttributeModifier(
                ADRENALINE_MODIFIER_ID, ADRENALINE_ATTACK_SPEED_BONUS, AttributeModifier.Operation.ADD_VALUE));
        // Reverts the attack-speed bonus on expiry. A one-shot task rather than a timed effect —
        // the buff is a live attribute, not a status effect, so there's no effect entry to watch.
        // If the task can't be scheduled, the bonus is taken back and the ability fails.
        boolean scheduled = AbilityTaskScheduler.oneShot(player, ADRENALINE_TICKS,
                () -> endAdrenaline(player));
        // If the task was not queued, nothing would ever take the bonus off. It is removed at
        // once, and 0 is returned instead of the cooldown.
        if (!scheduled) {
            attackSpeed.removeModifier(ADRENALINE_MODIFIER_ID);
            player.sendSystemMessage(Component.literal(Messages.get("speed.adrenaline-ceiling")));
            return 0;
        }
        player.sendSystemMessage(Component.literal(Messages.get("speed.adrenaline",
                "level", ROMAN[speedLevel - 1])));
        return ADRENALINE_COOLDOWN_TICKS;
    }

    private static int tailwind(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        ParticleBudget.Session fx = ParticleBudget.newSession();
        // Every living player in the box except the caster gets Speed II (amplifier 1) for 10s.
        // Targeting is not consulted here.
        level.getEntities(player, player.getBoundingBox().inflate(TAILWIND_RADIUS),
                (e) -> e instanceof ServerPlayer p && p.isAlive())
                .forEach((entity) -> {
                    ServerPlayer ally = (ServerPlayer) entity;
                    ally.addEffect(new MobEffectInstance(MobEffects.SPEED, TAILWIND_DURATION_TICKS, 1));
                    // Dust trim on the rallied allies.
                    ParticleBudget.spawn(fx, level, new DustParticleOptions(SPEED_YELLOW, 1.1F),
                            ally.getX(), ally.getY() + 0.9, ally.getZ(), 21, 0.35, 0.20, 0.35, 0.0);
                });
        // A white cloud burst swirls around the caster — the wind picking up.
        ParticleBudget.spawn(fx, level, ParticleTypes.CLOUD,
                player.getX(), player.getY() + 0.4, player.getZ(), 48, 0.7, 0.3, 0.7, 0.02);
        return TAILWIND_COOLDOWN_TICKS;
    }

    /**
     * Run by the one-shot task after ADRENALINE_TICKS. The null check mirrors the one in
     * adrenaline.
     */
    public static void endAdrenaline(ServerPlayer player) {
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null) {
            attackSpeed.removeModifier(ADRENALINE_MODIFIER_ID);
        }
    }
}
