package com.dalveto.blissgems.abilities;

import com.dalveto.blissgems.GemType;
import com.dalveto.blissgems.ability.AbilityContext;
import com.dalveto.blissgems.ability.AbilityMath;
import com.dalveto.blissgems.ability.AbilityRegistry;
import com.dalveto.blissgems.ability.AbilityTaskScheduler;
import com.dalveto.blissgems.ability.Targeting;
import com.dalveto.blissgems.fx.ParticleBudget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Flux gem abilities: a beam that damages and knocks back everything along its line, a
 * hold that pins a single target in place, an overcharge that adds bonus melee damage,
 * and a static field that shocks nearby enemies, all registered with {@link AbilityRegistry}.
 */
public final class FluxAbilities {
    private FluxAbilities() {}

    /**
     * Cooldowns are in ticks. At 20 ticks per second, 200 is 10 seconds and 700 is 35 seconds.
     */
    public static final int FLUX_BEAM_COOLDOWN_TICKS = 200;
    public static final int GROUND_COOLDOWN_TICKS = 600;
    public static final int OVERCHARGE_COOLDOWN_TICKS = 400;
    public static final int STATIC_FIELD_COOLDOWN_TICKS = 700;

    // Flux Beam.
    private static final double BEAM_RANGE = 30;
    private static final float BEAM_DAMAGE = 14;
    private static final double BEAM_KNOCKBACK = 1.6;
    private static final int BEAM_ARMOR_DURABILITY = 100;
    // Ground.
    private static final double GROUND_RANGE = 15;
    private static final int GROUND_EFFECT_TICKS = 80; // 4 seconds
    private static final int GROUND_EFFECT_AMPLIFIER = 250;
    // Overcharge.
    private static final int OVERCHARGE_BUFF_TICKS = 120;
    private static final float OVERCHARGE_EXTRA_DAMAGE = 4;
    // Static Field.
    private static final double FIELD_RADIUS = 6;
    private static final int FIELD_TICKS = 120;
    private static final float FIELD_DAMAGE = 2;

    /**
     * The colours are ARGB ints; the top byte is alpha.
     */
    private static final int FLUX_CYAN = 0xFF5ED7FF;
    private static final int FLUX_DARK_CYAN = 0xFF1083AD;
    private static final int FLUX_WHITE_CYAN = 0xFFB8F3FF;

    /** Players currently Overcharged, mapped to the server tick they lose it. */
    private static final Map<UUID, Integer> OVERCHARGE_UNTIL = new HashMap<>();

    /** Registers the four Flux abilities; all but the beam go through registerT2. */
    public static void register(GemType gem) {
        // The second argument is the ability slot, 0 to 3.
        AbilityRegistry.register(gem, AbilityContext.SLOT_PRIMARY, "fluxBeam", FluxAbilities::fluxBeam);
        AbilityRegistry.registerT2(gem, AbilityContext.SLOT_SECONDARY, "ground", FluxAbilities::ground);
        AbilityRegistry.registerT2(gem, AbilityContext.SLOT_TERTIARY, "overcharge", FluxAbilities::overcharge);
        AbilityRegistry.registerT2(gem, AbilityContext.SLOT_QUATERNARY, "staticField", FluxAbilities::staticField);
    }

    // Flux Beam: damages every target along the line and knocks each one back; at
    // tier 2 their armor also takes 100 durability damage.
    private static int fluxBeam(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        Vec3 impact = Targeting.beamEnd(player, BEAM_RANGE);
        for (LivingEntity victim : Targeting.raycastAll(player, BEAM_RANGE)) {
            if (!victim.hurtServer(level, player.damageSources().playerAttack(player),
                    AbilityMath.damage(BEAM_DAMAGE))) continue;
            // Each victim that actually took the hit moves the impact point to its centre, so the
            // end particles land on the last damaged victim in raycastAll order. Victims whose
            // hurtServer returns false get no knockback and no armor damage.
            impact = victim.getBoundingBox().getCenter();
            if (!victim.isAlive() || victim.isRemoved()) continue;
            // Push horizontally away from the player, so a downward shot never slams
            // the target into the floor.
            Vec3 push = victim.position().subtract(player.position());
            double hLen = Math.hypot(push.x, push.z);
            // A target straight above or below the caster has no horizontal direction, so it gets
            // no push at all, not even the vertical lift.
            if (hLen > 0.001) {
                Vec3 velocity = victim.getDeltaMovement();
                // Knockback adds to the current velocity rather than replacing it. Vertical speed
                // is raised to at least 0.15 but never lowered.
                victim.setDeltaMovement(
                        velocity.x + push.x / hLen * AbilityMath.knockback(BEAM_KNOCKBACK),
                        Math.max(velocity.y, 0.15),
                        velocity.z + push.z / hLen * AbilityMath.knockback(BEAM_KNOCKBACK));
            }
            // Armor damage applies only at exactly tier 2.
            if (tier == 2) damageArmor(victim);
        }
        Vec3 eye = player.getEyePosition();
        ParticleBudget.Session fx = ParticleBudget.newSession();
        Vec3 along = impact.subtract(eye);
        double len = along.length();
        if (len > 0.001) {
            Vec3 dir = along.normalize();
            // One puff every 0.5 block, starting 1 block from the eye. A 10-block beam gives 18
            // puffs.
            for (double d = 1; d < len; d += 0.5) {
                ParticleBudget.spawn(fx, level, new DustParticleOptions(FLUX_CYAN, 2), eye.x + dir.x * d,
                        eye.y + dir.y * d, eye.z + dir.z * d, 2, 0.05, 0.05, 0.05, 0);
            }
        }
        ParticleBudget.spawn(fx, level, new DustParticleOptions(FLUX_CYAN, 1.4f), impact.x, impact.y, impact.z, 72, 0.6, 0.6, 0.6, 0);
        ParticleBudget.spawn(fx, level, ParticleTypes.ELECTRIC_SPARK, impact.x, impact.y, impact.z, 24, 0.5, 0.5, 0.5, 0.05);
        return FLUX_BEAM_COOLDOWN_TICKS;
    }

    /** Deals 100 durability to every damageable armor slot (tier 2 beam). */
    private static void damageArmor(LivingEntity victim) {
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack armor = victim.getItemBySlot(slot);
            if (!armor.isEmpty() && armor.isDamageableItem()) {
                armor.hurtAndBreak(BEAM_ARMOR_DURABILITY, victim, slot);
            }
        }
    }

    // Overcharge: for the next 120 ticks the player counts as Overcharged, which
    // enables the bonus melee damage of meleeSpark.
    private static int overcharge(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        int now = level.getServer().getTickCount();
        // Expiry is stored as an absolute server tick. For example, a cast at tick 1000 holds
        // until tick 1120.
        OVERCHARGE_UNTIL.put(player.getUUID(), now + OVERCHARGE_BUFF_TICKS);
        AbilityTaskScheduler.oneShot(player, OVERCHARGE_BUFF_TICKS,
                () -> OVERCHARGE_UNTIL.remove(player.getUUID()));
        // A rising ring of sparks.
        ParticleBudget.Session fx = ParticleBudget.newSession();
        for (int i = 0; i < 48; i++) {
            double angle = i / 32.0 * Math.PI * 2;
            double rise = (i % 4) * 0.4;
            ParticleBudget.spawn(fx, level, new DustParticleOptions(FLUX_WHITE_CYAN, 2), player.getX() + Math.cos(angle) * 1.4,
                    player.getY() + 0.4 + rise, player.getZ() + Math.sin(angle) * 1.4, 1, 0.05, 0.05, 0.05, 0);
        }
        ParticleBudget.spawn(fx, level, ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1, player.getZ(),
                30, 0.5, 0.7, 0.5, 0.05);
        return OVERCHARGE_COOLDOWN_TICKS;
    }

    /** True while the player's Overcharge bonus hits are live. */
    public static boolean isOvercharged(ServerPlayer player) {
        Integer until = OVERCHARGE_UNTIL.get(player.getUUID());
        if (until == null) return false;
        // Uses <=, so the buff is already gone on its expiry tick. The lazy removal here and the
        // scheduled removal both clear the entry, whichever comes first.
        if (until <= player.level().getServer().getTickCount()) {
            OVERCHARGE_UNTIL.remove(player.getUUID());
            return false;
        }
        return true;
    }

    /** Overcharge melee bonus: extra damage to the victim and, if it lands, a spark burst. */
    public static void meleeSpark(ServerPlayer attacker, LivingEntity victim) {
        ServerLevel level = attacker.level();
        // This does not check isOvercharged itself. The bonus is a separate hurtServer call, and
        // the sparks appear only when that call lands.
        if (!victim.hurtServer(level, attacker.damageSources().playerAttack(attacker), AbilityMath.damage(OVERCHARGE_EXTRA_DAMAGE))) return;
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, ParticleTypes.ELECTRIC_SPARK, victim.getX(), victim.getY() + 0.8, victim.getZ(),
                21, 0.4, 0.4, 0.4, 0.05);
        ParticleBudget.spawn(fx, level, new DustParticleOptions(FLUX_WHITE_CYAN, 1.1f), victim.getX(), victim.getY() + 0.8,
                victim.getZ(), 18, 0.4, 0.4, 0.4, 0);
    }

    // Static Field: a 6-block field that zaps enemies for 2 damage every 20 ticks,
    // six times in all.
    private static int staticField(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        boolean started = AbilityTaskScheduler.repeating(player, 20, 6,
                () -> fieldTick(player, level));
        // When the repeating task cannot be scheduled, nothing zaps and 0 means no cooldown is
        // spent.
        if (!started) return 0; // not scheduled: no cooldown
        // The first zap happens now, on the cast, in addition to the scheduled runs.
        fieldTick(player, level); // first zap rides the cast
        return STATIC_FIELD_COOLDOWN_TICKS;
    }

    private static void fieldTick(ServerPlayer player, ServerLevel origin) {
        ServerLevel level = player.level();
        // The level is captured at cast time. Once the player is in another level, the remaining
        // zaps do nothing.
        if (level != origin) return;
        Vec3 center = player.position().add(0, 1, 0);
        // The search box is the player's box grown by 6 on every side, so it is a cube, not a
        // sphere; corners reach further than the drawn ring. Passing the player as the excluded
        // entity keeps the caster out.
        for (Entity entity : level.getEntities(player, player.getBoundingBox().inflate(FIELD_RADIUS),
                e -> e instanceof LivingEntity && Targeting.isEnemyOf(player, e))) {
            LivingEntity victim = (LivingEntity) entity;
            if (victim.isAlive()) {
                victim.hurtServer(level, player.damageSources().playerAttack(player), AbilityMath.damage(FIELD_DAMAGE));
            }
        }
        ParticleBudget.Session fx = ParticleBudget.newSession();
        for (int i = 0; i < 60; i++) {
            double angle = i / 40.0 * Math.PI * 2;
            ParticleBudget.spawn(fx, level, new DustParticleOptions(FLUX_DARK_CYAN, 2), center.x + Math.cos(angle) * FIELD_RADIUS,
                    player.getY() + 0.3, center.z + Math.sin(angle) * FIELD_RADIUS, 1, 0.05, 0.05, 0.05, 0);
        }
        ParticleBudget.spawn(fx, level, ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z,
                24, 0.8, 0.6, 0.8, 0.02);
    }

    /** Drops all transient Flux state for a player (cleanup). */
    public static void clearTransient(ServerPlayer player) {
        // After this the player is no longer Overcharged, even if a scheduled removal is still
        // pending.
        OVERCHARGE_UNTIL.remove(player.getUUID());
    }

    // Ground: pin the target (slowness/mining-fatigue/weakness at amplifier 250)
    // and keep zeroing its motion while the effects last.
    private static int ground(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        LivingEntity target = Targeting.raycast(player, GROUND_RANGE);
        if (target != null) {
            int targetId = target.getId();
            // Pinned: zero the target's motion every 5 ticks, 16 times.
            boolean scheduled = AbilityTaskScheduler.repeating(player, 5, 16, () -> {
                // The target is looked up by id on each run, so a dead, removed or moved target is
                // skipped rather than pushed.
                Entity e = level.getEntity(targetId);
                if (e instanceof LivingEntity stuck && stuck.isAlive() && !stuck.isRemoved()
                        && stuck.level() == level) {
                    stuck.setDeltaMovement(0, 0, 0);
                }
            });
            // Returning 0 spends no cooldown and pins nothing when the pin task could not be
            // scheduled.
            if (!scheduled) return 0; // not scheduled: no cooldown
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, GROUND_EFFECT_TICKS, GROUND_EFFECT_AMPLIFIER, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, GROUND_EFFECT_TICKS, GROUND_EFFECT_AMPLIFIER, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, GROUND_EFFECT_TICKS, GROUND_EFFECT_AMPLIFIER, false, true));
            Vec3 at = target.position().add(0, 1, 0);
            ParticleBudget.Session fx = ParticleBudget.newSession();
            ParticleBudget.spawn(fx, level, new DustParticleOptions(FLUX_DARK_CYAN, 1.4f), at.x, at.y, at.z, 60, 0.7, 1.0, 0.7, 0);
            // A crushing ring at the target's feet.
            for (int i = 0; i < 48; i++) {
                double angle = i / 48.0 * Math.PI * 2;
                ParticleBudget.spawn(fx, level, new DustParticleOptions(FLUX_DARK_CYAN, 2), target.getX() + Math.cos(angle) * 2.8,
                        target.getY() + 0.2, target.getZ() + Math.sin(angle) * 2.8, 1, 0.05, 0.05, 0.05, 0);
            }
        } else {
            Vec3 at = Targeting.beamEnd(player, GROUND_RANGE);
            ParticleBudget.Session fx = ParticleBudget.newSession();
            ParticleBudget.spawn(fx, level, new DustParticleOptions(FLUX_DARK_CYAN, 1.2f), at.x, at.y, at.z, 42, 0.6, 0.8, 0.6, 0);
        }
        // A cast that finds no target still costs the full cooldown.
        return GROUND_COOLDOWN_TICKS;
    }
}
