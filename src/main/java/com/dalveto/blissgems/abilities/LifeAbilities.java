package com.dalveto.blissgems.abilities;

import com.dalveto.blissgems.GemType;
import com.dalveto.blissgems.ability.AbilityContext;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Life's ability kit: Heart Drainer, Circle of Life, Soul Link and Revitalize.
 *
 * <p>Soul Link bonds two players for a while; {@link #trySoulLinkSplit} shares a hit on either
 * of them evenly between both.
 */
public final class LifeAbilities {

    // ---- cooldowns (ticks; 20/s) ----
    public static final int HEART_DRAINER_COOLDOWN_TICKS = 600; // 30s
    /**
     * Each cooldown is the tick count returned to the caller; 20 ticks are one second, so 900 is
     * 45s.
     */
    public static final int CIRCLE_COOLDOWN_TICKS = 900;      // 45s
    public static final int SOUL_LINK_COOLDOWN_TICKS = 1000;   // 50s
    public static final int REVITALIZE_COOLDOWN_TICKS = 800;   // 40s

    // ---- Heart Drainer — Wither on the hit target for 20s ----
    private static final double DRAIN_RANGE = 15.0;
    private static final int DRAIN_WITHER_TICKS = 400;   // 20s of Wither

    // ---- Circle of Life — Regen III on the caster + Wither to enemies within 8 for 10s ----
    private static final double CIRCLE_RADIUS = 8.0;
    private static final int CIRCLE_TICKS = 200;   // 10s
    /**
     * Effects last 40 ticks but circleTick refreshes them every 20, so Regen and Wither never
     * lapse between pulses.
     */
    private static final int CIRCLE_EFFECT_TICKS = 40;

    // ---- Soul Link — 30s bond to a crosshair player; hits split 50/50 ----
    private static final double LINK_RANGE = 24.0;
    private static final int LINK_BOND_TICKS = 600;   // 30s
    /** Beyond this distance, the bond auto-breaks. */
    private static final double LINK_BOND_KEEP_RANGE = 64.0;

    // ---- Revitalize — instant heal + ally heal/regen within 8 ----
    private static final double REVITALIZE_RADIUS = 8.0;
    private static final float REVITALIZE_HEAL = 8.0f;   // 4 hearts to self
    private static final int REVITALIZE_REGEN_TICKS = 80; // 4s Regen II on allies

    // ---- Shared particle palette ----
    private static final int LIFE_PINK = 0xFFFF00B4;
    private static final int LIFE_GREEN = 0xFF39FF6B;
    private static final int LIFE_DEEP_PINK = 0xFFC11B8C;

    /** Live Soul Link bonds: UUID -> partner UUID (mirrored both ways). */
    private static final Map<UUID, UUID> BONDS = new HashMap<>();
    /** Tick at which each bonded player's link expires. */
    private static final Map<UUID, Integer> BOND_UNTIL_TICK = new HashMap<>();

    /** Re-entrancy guard so the split's own {@code hurtServer} calls don't re-split. */
    private static boolean splitting;

    private LifeAbilities() {}

    public static void register(GemType type) {
        AbilityRegistry.register(type, AbilityContext.SLOT_PRIMARY, "heartDrainer", LifeAbilities::heartDrainer);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_SECONDARY, "circleOfLife", LifeAbilities::circleOfLife);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_TERTIARY, "soulLink", LifeAbilities::soulLink);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_QUATERNARY, "revitalize", LifeAbilities::revitalize);
    }

    // ---------------------------------------------------------------------
    // Slot 0 — Heart Drainer
    // ---------------------------------------------------------------------

    private static int heartDrainer(ServerPlayer player, int tier) {
        ServerLevel level = player.level();

        // If the direct ray misses, fall back to the nearest enemy within 3.5 blocks of where the
        // 15-block beam ends.
        LivingEntity t = Targeting.raycast(player, DRAIN_RANGE);
        if (t == null) t = Targeting.nearestEnemyAt(player, Targeting.beamEnd(player, DRAIN_RANGE), 3.5);

        if (t != null) {
            // Amplifier 1 is Wither II. The last flag keeps the effect's particles visible.
            t.addEffect(new MobEffectInstance(MobEffects.WITHER, DRAIN_WITHER_TICKS, 1, false, true));

            Vec3 mid = t.getBoundingBox().getCenter();
            ParticleBudget.Session fx = ParticleBudget.newSession();
            ParticleBudget.spawn(fx, level, new DustParticleOptions(LIFE_PINK, 1.3f),
                    mid.x, mid.y, mid.z, 48, 0.5, 0.5, 0.5, 0.0);
            ParticleBudget.spawn(fx, level, ParticleTypes.SCULK_SOUL,
                    mid.x, mid.y, mid.z, 18, 0.4, 0.4, 0.4, 0.02);
        } else {
            // Whiff: a smaller pulse at the spot the beam reached.
            Vec3 spot = Targeting.beamEnd(player, DRAIN_RANGE);
            ParticleBudget.Session fx = ParticleBudget.newSession();
            ParticleBudget.spawn(fx, level, new DustParticleOptions(LIFE_PINK, 1.1f),
                    spot.x, spot.y, spot.z, 30, 0.5, 0.5, 0.5, 0.0);
            ParticleBudget.spawn(fx, level, ParticleTypes.SCULK_SOUL,
                    spot.x, spot.y, spot.z, 9, 0.4, 0.4, 0.4, 0.02);
        }

        return HEART_DRAINER_COOLDOWN_TICKS;
    }

    // ---------------------------------------------------------------------
    // Slot 1 — Circle of Life
    // ---------------------------------------------------------------------

    private static int circleOfLife(ServerPlayer player, int tier) {
        ServerLevel level = player.level();
        ParticleBudget.Session fx = ParticleBudget.newSession();

        // Cast burst — a pink cloud around the caster.
        Vec3 burst = player.position().add(0, 1.0, 0);
        ParticleBudget.spawn(fx, level, new DustParticleOptions(LIFE_PINK, 1.1f),
                burst.x, burst.y, burst.z, 72, 2.8, 0.2, 2.8, 0.0);

        // 10 runs, 20 ticks apart, cover the same 10s as CIRCLE_TICKS. If the scheduler refuses, a
        // 0-tick cooldown leaves the ability ready again.
        boolean started = AbilityTaskScheduler.repeating(player, 20, 10,
                () -> circleTick(player, level));
        return started ? CIRCLE_COOLDOWN_TICKS : 0;
    }

    /** One 1 Hz tick: refresh caster Regen III, blight enemies in the ring, draw the circle. */
    private static void circleTick(ServerPlayer player, ServerLevel level) {
        // The task holds the level it was cast in, so after a dimension change the remaining
        // pulses do nothing.
        if (player.level() != level) return;   // world-guard: caster changed dimension

        // Amplifier 2 is Regen III. Ambient is false and the particles are hidden, but the icon
        // shows.
        player.addEffect(new MobEffectInstance(
                MobEffects.REGENERATION, CIRCLE_EFFECT_TICKS, 2, false, false, true));

        Vec3 p = player.position().add(0, 1.0, 0);
        // The box is measured from chest height (feet + 1), so it spans 2 blocks below the feet to
        // 6 above. It is square, so its corners reach about 11.3 blocks out (8 × √2), past the
        // drawn ring.
        AABB box = new AABB(p.x - CIRCLE_RADIUS, p.y - 3, p.z - CIRCLE_RADIUS,
                            p.x + CIRCLE_RADIUS, p.y + 5, p.z + CIRCLE_RADIUS);
        for (Entity e : level.getEntities(player, box,
                e -> e instanceof LivingEntity && Targeting.isEnemyOf(player, e))) {
            LivingEntity le = (LivingEntity) e;
            if (!le.isAlive()) continue;
            le.addEffect(new MobEffectInstance(
                    MobEffects.WITHER, CIRCLE_EFFECT_TICKS, 1, false, true));
        }

        ParticleBudget.Session fx = ParticleBudget.newSession();
        int points = 72;
        for (int i = 0; i < points; i++) {
            double ang = (i / (double) points) * Math.PI * 2;
            double x = p.x + Math.cos(ang) * CIRCLE_RADIUS;
            double z = p.z + Math.sin(ang) * CIRCLE_RADIUS;
            ParticleBudget.spawn(fx, level, new DustParticleOptions(LIFE_PINK, 2.0f),
                    x, player.getY() + 0.2, z, 2, 0.05, 0.05, 0.05, 0.0);
        }
    }

    // ---------------------------------------------------------------------
    // Slot 2 — Soul Link
    // ---------------------------------------------------------------------

    private static int soulLink(ServerPlayer player, int tier) {
        ServerLevel level = player.level();

        ServerPlayer partner = Targeting.raycastPlayer(player, LINK_RANGE, true);
        // A failed or self-targeted cast returns 0, so no cooldown is spent.
        if (partner == null || partner == player) return 0;          // needs a real target

        // The server tick count is shared by every dimension, so expiry ticks from different
        // levels compare consistently.
        int now = level.getServer().getTickCount();
        int until = now + LINK_BOND_TICKS;
        UUID a = player.getUUID();
        UUID b = partner.getUUID();

        // Clear any prior bond on either side, then bind the new pair (mirrored both ways).
        unbind(a);
        unbind(b);
        BONDS.put(a, b);
        BONDS.put(b, a);
        BOND_UNTIL_TICK.put(a, until);
        BOND_UNTIL_TICK.put(b, until);

        // 30 one-second runs cover the 600-tick bond. The task runs only for the caster, and
        // unbind from it also ends the partner's side.
        boolean started = AbilityTaskScheduler.repeating(player, 20, 30,
                () -> bondTick(player, level));
        if (!started) {
            // No callback was registered — undo the bond and refund via a 0-tick cooldown.
            unbind(a);
            unbind(b);
            return 0;
        }
        return SOUL_LINK_COOLDOWN_TICKS;
    }

    /** One 1 Hz tick: break when expired/out of range, otherwise draw the connecting beam. */
    private static void bondTick(ServerPlayer player, ServerLevel level) {
        if (player.level() != level) { unbind(player.getUUID()); return; }   // world-guard

        int now = level.getServer().getTickCount();
        UUID a = player.getUUID();
        Integer until = BOND_UNTIL_TICK.get(a);
        // A null here means the bond was already dropped by a recast, clearBond or the split path.
        // The remaining scheduled runs just return.
        if (until == null) return;                                   // already broken
        if (now >= until) { unbind(a); return; }

        UUID b = BONDS.get(a);
        ServerPlayer partner = b == null ? null : level.getServer().getPlayerList().getPlayer(b);
        if (partner == null || !partner.isAlive() || partner.level() != level
                || player.distanceToSqr(partner) > LINK_BOND_KEEP_RANGE * LINK_BOND_KEEP_RANGE) {
            unbind(a);
            return;
        }

        // Visible living link — a deep-pink line between the two players' eyes.
        Vec3 pa = player.getEyePosition();
        Vec3 pb = partner.getEyePosition();
        Vec3 d = pb.subtract(pa);
        double len = d.length();
        // Below half a block the eyes nearly overlap, so no beam is drawn and normalizing a
        // near-zero vector is avoided.
        if (len > 0.5) {
            d = d.normalize();
            ParticleBudget.Session fx = ParticleBudget.newSession();
            // One dust particle per block, starting one block out from the caster's eye and
            // stopping short of the partner.
            for (double s = 1.0; s < len; s += 1.0) {
                ParticleBudget.spawn(fx, level, new DustParticleOptions(LIFE_DEEP_PINK, 2.0f),
                        pa.x + d.x * s, pa.y + d.y * s, pa.z + d.z * s, 1, 0.06, 0.06, 0.06, 0.0);
            }
            // Small accent at the caster so it reads as "your" link.
            ParticleBudget.spawn(fx, level, new DustParticleOptions(LIFE_PINK, 1.2f),
                    player.getX(), player.getY() + 1.0, player.getZ(), 12, 0.4, 0.4, 0.4, 0.0);
        }
    }

    /** Is the player currently bonded (and not past the break window)? */
    private static boolean bonded(ServerPlayer player, int nowTick) {
        UUID a = player.getUUID();
        Integer until = BOND_UNTIL_TICK.get(a);
        // Expiry is also checked here, because a hit can arrive between the 1 Hz bond ticks. A
        // stale bond is removed on the spot.
        if (until == null || nowTick >= until) {
            if (until != null) unbind(a);
            return false;
        }
        return BONDS.containsKey(a);
    }

    /**
     * Shares a hit on a bonded player evenly between that player and their partner.
     *
     * <p>Each side takes half via {@code hurtServer}; the re-entry guard {@link #splitting} makes
     * those calls fall straight through as normal hits. Returns {@code true} when the damage was
     * split, {@code false} when the hit should proceed normally.
     */
    public static boolean trySoulLinkSplit(LivingEntity victim, ServerLevel level,
                                           DamageSource source, float amount) {
        // Already splitting, a sub-1 hit, or no bond target -> let it through normally.
        if (splitting) return false;
        // Hits under 1 point are never split, so a 0.8 hit lands in full on the victim.
        if (amount < 1.0f) return false;
        if (!(victim instanceof ServerPlayer player)) return false;
        if (player.isSpectator() || victim.isRemoved() || !victim.isAlive()) return false;

        UUID a = player.getUUID();
        if (!bonded(player, level.getServer().getTickCount())) return false;

        UUID b = BONDS.get(a);
        ServerPlayer partner = b == null ? null : level.getServer().getPlayerList().getPlayer(b);
        if (partner == null || !partner.isAlive() || partner.level() != level
                || player.distanceToSqr(partner) > LINK_BOND_KEEP_RANGE * LINK_BOND_KEEP_RANGE) {
            unbind(a);
            return false;   // partner out of range/dead -> no split, normal hit proceeds
        }

        // Each side takes exactly half; a 10-point hit becomes 5 on the victim and 5 on the
        // partner.
        float half = amount * 0.5f;
        // The flag is set before either call, so the two half-hits pass through unsplit. This
        // includes the partner's hit, which would otherwise bounce back as another split.
        splitting = true;
        try {
            player.hurtServer(level, source, half);
            partner.hurtServer(level, source, half);
        } finally {
            // Cleared in finally so that an exception inside hurtServer cannot leave every later
            // split disabled.
            splitting = false;
        }

        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, level, ParticleTypes.SCULK_SOUL,
                partner.getX(), partner.getY() + 1.0, partner.getZ(), 15, 0.4, 0.4, 0.4, 0.02);
        return true;
    }

    // ---------------------------------------------------------------------
    // Slot 3 — Revitalize
    // ---------------------------------------------------------------------

    private static int revitalize(ServerPlayer player, int tier) {
        ServerLevel level = player.level();

        // Self — instant heal.
        player.heal(REVITALIZE_HEAL);

        // Nearby other players — small instant heal + Regen II.
        Vec3 p = player.position().add(0, 1.0, 0);
        AABB box = new AABB(p.x - REVITALIZE_RADIUS, p.y - 3, p.z - REVITALIZE_RADIUS,
                            p.x + REVITALIZE_RADIUS, p.y + 5, p.z + REVITALIZE_RADIUS);
        ParticleBudget.Session fx = ParticleBudget.newSession();
        for (Entity e : level.getEntities(player, box,
                e -> e instanceof ServerPlayer sp && sp.isAlive() && sp != player)) {
            ServerPlayer ally = (ServerPlayer) e;
            // Allies get half the self-heal: 4 health, two hearts. Amplifier 1 below is Regen II.
            ally.heal(REVITALIZE_HEAL * 0.5f);
            ally.addEffect(new MobEffectInstance(
                    MobEffects.REGENERATION, REVITALIZE_REGEN_TICKS, 1));
            // Hearts over each healed ally.
            ParticleBudget.spawn(fx, level, ParticleTypes.HEART,
                    ally.getX(), ally.getY() + 1.6, ally.getZ(), 4, 0.3, 0.2, 0.3, 0.02);
        }

        // Burst — green ring + rising hearts at the caster.
        for (int i = 0; i < 60; i++) {
            double ang = (i / 40.0) * Math.PI * 2;
            ParticleBudget.spawn(fx, level, new DustParticleOptions(LIFE_GREEN, 1.3f),
                    p.x + Math.cos(ang) * REVITALIZE_RADIUS, player.getY() + 0.2,
                    p.z + Math.sin(ang) * REVITALIZE_RADIUS, 2, 0.3, 0.5, 0.3, 0.0);
        }
        ParticleBudget.spawn(fx, level, ParticleTypes.HEART, p.x, p.y + 0.3, p.z, 18, 0.7, 0.6, 0.7, 0.03);

        return REVITALIZE_COOLDOWN_TICKS;
    }

    // ---------------------------------------------------------------------
    // Cleanup
    // ---------------------------------------------------------------------

    /** Drop any Soul Link bond involving {@code player}, on both sides. */
    public static void clearBond(ServerPlayer player) {
        unbind(player.getUUID());
    }

    private static void unbind(UUID id) {
        // A no-op when the id has no bond. The partner's entries are removed only through this
        // id's mapping.
        UUID partner = BONDS.remove(id);
        BOND_UNTIL_TICK.remove(id);
        if (partner != null) {
            BONDS.remove(partner);
            BOND_UNTIL_TICK.remove(partner);
        }
    }
}
