package com.dalveto.blissgems.abilities;

import com.dalveto.blissgems.BlissGemsMod;
import com.dalveto.blissgems.GemItems;
import com.dalveto.blissgems.GemType;
import com.dalveto.blissgems.ability.AbilityContext;
import com.dalveto.blissgems.ability.AbilityMath;
import com.dalveto.blissgems.ability.AbilityRegistry;
import com.dalveto.blissgems.ability.AbilityTaskScheduler;
import com.dalveto.blissgems.ability.Targeting;
import com.dalveto.blissgems.config.Messages;
import com.dalveto.blissgems.fx.ParticleBudget;
import com.dalveto.blissgems.state.GemsState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Gold gem abilities.
 *
 * <ul>
 *   <li><b>Gold Beam</b> ({@value GoldAbilities#BEAM_COOLDOWN_TICKS} ticks cooldown): charge for
 *       {@value GoldAbilities#CHARGE_TICKS} ticks with the gem in the main hand, then fire
 *       {@value GoldAbilities#BEAM_DAMAGE} damage down the looked-at line.</li>
 * </ul>
 *
 * <p>The charge ends without firing when:
 * <ul>
 *   <li>the ability is pressed again,</li>
 *   <li>the gem leaves the main hand,</li>
 *   <li>the player takes damage.</li>
 * </ul>
 *
 * The cooldown starts on firing, never on cancelling.
 */
public final class GoldAbilities {
    private GoldAbilities() {}

    public static final String BEAM_ABILITY_ID = "gold-beam";
    /**
     * 6000 ticks is 5 minutes at 20 ticks per second. CHARGE_TICKS of 60 is 3 seconds.
     */
    public static final int BEAM_COOLDOWN_TICKS = 6000;

    private static final int CHARGE_TICKS = 60;
    private static final double BEAM_RANGE = 60;
    private static final float BEAM_DAMAGE = 1000f;

    // Charge dust, beam core and the corona helix.
    private static final int GOLD_CHARGE_DUST = 0xFFFFC828;
    private static final int GOLD_CORE = 0xFFFFEB82;
    private static final int GOLD_CORONA = 0xFFFFAA00;

    /**
     * Charges are compared by identity (!=), not equals. Two charges for the same gem are equal
     * records, so only identity tells a stale task from the live one.
     */
    private record Charge(String gemId) {}

    private static final Map<UUID, Charge> CHARGING = new HashMap<>();

    public static void register(GemType gem) {
        AbilityRegistry.register(gem, AbilityContext.SLOT_TERTIARY, BEAM_ABILITY_ID, GoldAbilities::sunderingBeam);
    }

    public static boolean isCharging(ServerPlayer player) {
        return CHARGING.containsKey(player.getUUID());
    }

    /**
     * Cancels a running charge. False when the player was not charging.
     *
     * <p>No cooldown is spent.
     */
    public static boolean cancelIfCharging(ServerPlayer player) {
        if (!CHARGING.containsKey(player.getUUID())) {
            return false;
        }
        breakCharge(player, "gold-beam-cancelled");
        return true;
    }

    /**
     * The charger took damage: breaks the charge.
     */
    public static void onChargerDamaged(ServerPlayer player) {
        if (CHARGING.containsKey(player.getUUID())) {
            breakCharge(player, "gold-beam-broken");
        }
    }

    /** Drops charge state for a player. */
    public static void onCleanup(ServerPlayer player) {
        // Removes state without a message. The pending task then no-ops through the identity
        // check.
        CHARGING.remove(player.getUUID());
    }

    private static int sunderingBeam(ServerPlayer player, int tier) {
        UUID id = player.getUUID();
        if (CHARGING.containsKey(id)) {
            // A second press mid-charge cancels it without spending the cooldown.
            breakCharge(player, "gold-beam-cancelled");
            return 0;
        }
        // Pressing without a gem in the main hand does nothing and costs no cooldown.
        String gemId = GemItems.gemId(player.getMainHandItem());
        if (gemId == null) {
            return 0;
        }
        Charge charge = new Charge(gemId);
        // A one-element array lets the lambda keep a mutable counter.
        int[] elapsed = {0};
        // Runs every tick for the charge duration and fires on the last run.
        boolean scheduled = AbilityTaskScheduler.repeating(player, 1, CHARGE_TICKS, () -> {
            // A cancelled charge's task keeps running until its 60 runs are used up. This check
            // makes every leftover run a no-op, including runs that overlap a newer charge.
            if (CHARGING.get(id) != charge) {
                return; // this charge was cancelled or replaced
            }
            if (!gemId.equals(GemItems.gemId(player.getMainHandItem()))) {
                // Losing the gem from the main hand ends the charge silently, with no message or
                // sound, unlike breakCharge.
                CHARGING.remove(id);
                return;
            }
            elapsed[0]++;
            // Fires on the 60th run, the last one scheduled. windUpTick therefore sees elapsed 1
            // to 59.
            if (elapsed[0] >= CHARGE_TICKS) {
                CHARGING.remove(id);
                fireBeam(player, gemId);
                return;
            }
            windUpTick(player, elapsed[0]);
        });
        if (!scheduled) {
            return 0;
        }
        // The entry is stored only after scheduling succeeds, so a failed schedule leaves no
        // charge state behind.
        CHARGING.put(id, charge);
        player.sendSystemMessage(Component.literal(Messages.get("gold-beam-charging")));
        player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 0.5f);
        // 0, not the full cooldown: the cooldown is applied when the beam fires.
        return 0;
    }

    /** One tick of wind-up: the light gathering and the charge deepening. */
    private static void windUpTick(ServerPlayer player, int elapsed) {
        ServerLevel level = player.level();
        // Dust 1 to 4 blocks ahead of the eyes along the look, where the beam will come from.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        ParticleBudget.Session fx = ParticleBudget.newSession();
        for (double d = 1; d <= 4; d += 1.0) {
            ParticleBudget.spawn(fx, level, new DustParticleOptions(GOLD_CHARGE_DUST, 2),
                    eye.x + look.x * d, eye.y + look.y * d, eye.z + look.z * d,
                    2, 0.1, 0.1, 0.1, 0);
        }
        // A sound plays every 10 ticks, rising in pitch: elapsed 10 gives about 0.68 and elapsed
        // 50 about 1.02.
        if (elapsed % 10 == 0) {
            level.playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS,
                    1.2f, 0.6f + elapsed / 120.0f);
        }
    }

    private static void fireBeam(ServerPlayer player, String gemId) {
        ServerLevel level = player.level();
        // A spectator, or a gem record no longer found, ends the charge without firing or spending
        // the cooldown.
        if (player.isSpectator()) {
            return;
        }
        GemsState.GemRecord gem = GemsState.find(player.getUUID(), gemId);
        if (gem == null) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 beamEnd = eye.add(look.scale(BEAM_RANGE));
        Vec3 impactPoint = beamEnd;
        // The beam stops at the first solid block.
        BlockHitResult wallHit = level.clip(new ClipContext(eye, beamEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (wallHit.getType() == HitResult.Type.BLOCK) {
            impactPoint = wallHit.getLocation();
        }
        // Targets are searched only up to the first block hit. If that distance is 0, no raycast
        // is made and the beam misses.
        double maxReach = Math.min(BEAM_RANGE, eye.distanceTo(impactPoint));
        // Only a target in front of that block can be struck.
        LivingEntity struck = maxReach > 0 ? Targeting.raycast(player, maxReach) : null;
        if (struck != null) {
            impactPoint = struck.getBoundingBox().getCenter();
        }
        beamVisuals(player, level, eye, impactPoint, look);
        level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 1.6f, 1.2f);
        // The cooldown is spent once the beam fires, before damage and whether or not anything is
        // struck.
        BlissGemsMod.consumeActivation(player, gem, BEAM_ABILITY_ID, BEAM_COOLDOWN_TICKS);
        if (struck != null) {
            struck.hurtServer(level, player.damageSources().playerAttack(player), AbilityMath.damage(BEAM_DAMAGE));
            ParticleBudget.Session burst = ParticleBudget.newSession();
            ParticleBudget.spawn(burst, level, new DustParticleOptions(GOLD_CORE, 1.4f),
                    impactPoint.x, impactPoint.y, impactPoint.z, 48, 0.6, 0.6, 0.6, 0);
            ParticleBudget.spawn(burst, level, ParticleTypes.END_ROD,
                    impactPoint.x, impactPoint.y, impactPoint.z, 12, 0.4, 0.4, 0.4, 0.02);
        } else {
            // Nothing was hit.
            player.sendSystemMessage(Component.literal(Messages.get("gold-beam-missed")));
        }
    }

    /** The beam itself: a gold core with end-rod sparks and a four-strand helix around it. */
    private static void beamVisuals(ServerPlayer shooter, ServerLevel level, Vec3 eye, Vec3 end, Vec3 look) {
        ParticleBudget.Session fx = ParticleBudget.newSession();
        Vec3 span = end.subtract(eye);
        double length = span.length();
        if (length <= 0.001) {
            return;
        }
        Vec3 lookDir = span.scale(1.0 / length);
        // Any perpendicular frame works: the helix only has to read as helix-shaped.
        Vec3 side = lookDir.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0E-6) {
            side = new Vec3(1, 0, 0);
        }
        side = side.normalize();
        // Both vectors are unit length and perpendicular, so this cross product is already unit
        // length. normalize only trims rounding.
        Vec3 up = lookDir.cross(side).normalize();
        int step = 0;
        // Steps are 0.417 block apart, so a 60-block beam has about 142 steps. The spin of 0.9
        // radians per block turns the helix once about every 7 blocks, with four strands 90° apart
        // at radius 0.4.
        for (double travelled = 1; travelled < length; travelled += 0.417) {
            Vec3 at = eye.add(lookDir.scale(travelled));
            // The core itself, every step.
            ParticleBudget.spawn(fx, level, new DustParticleOptions(GOLD_CORE, 2.2f),
                    at.x, at.y, at.z, 2, 0.06, 0.06, 0.06, 0);
            if (step % 5 == 0) {
                ParticleBudget.spawn(fx, level, ParticleTypes.END_ROD, at.x, at.y, at.z, 3, 0.04, 0.04, 0.04, 0);
            }
            // The helix, on every third step.
            if (step % 3 == 0) {
                double spin = travelled * 0.9;
                for (int strand = 0; strand < 4; strand++) {
                    double angle = spin + strand * (Math.PI / 2);
                    Vec3 curl = at.add(side.scale(Math.cos(angle) * 0.4))
                            .add(up.scale(Math.sin(angle) * 0.4));
                    ParticleBudget.spawn(fx, level, new DustParticleOptions(GOLD_CORONA, 2),
                            curl.x, curl.y, curl.z, 2, 0.04, 0.04, 0.04, 0);
                }
            }
            step++;
        }
    }

    private static void breakCharge(ServerPlayer player, String messageKey) {
        // With no running charge this returns silently, so a repeated cancel or damage event does
        // not repeat the message.
        if (CHARGING.remove(player.getUUID()) == null) {
            return;
        }
        player.sendSystemMessage(Component.literal(Messages.get(messageKey)));
        player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0f, 0.9f);
    }
}
