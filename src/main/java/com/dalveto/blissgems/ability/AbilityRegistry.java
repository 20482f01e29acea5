package com.dalveto.blissgems.ability;

import com.dalveto.blissgems.GemType;
import com.dalveto.blissgems.fx.ParticleBudget;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Binds abilities to technique slots per gem type and tier.
 *
 * <p>Tier binding is explicit: {@link #register} binds a handler to tier 1 and
 * tier 2; {@link #registerT2} then overrides the tier-2 binding.
 *
 * <p>Unbound (type,tier,slot) triples return {@code null} from
 * {@link #handler}.
 */
public final class AbilityRegistry {

    private AbilityRegistry() { }

    /**
     * A gem ability handler. Returns the activation cooldown in ticks, or
     * {@code 0} for no cooldown.
     */
    public interface GemAbility {
        int activate(ServerPlayer player, int tier);

        /**
         * Optional: resolve the cooldown id for this activation, or
         * {@code null} to use the handler's static {@code abilityId}.
         */
        default String cooldownId(ServerPlayer player, int tier) {
            return null;
        }
    }

    /**
     * Pairs an ability id with its handler so the cooldown applied on success
     * is bound to the ability that just fired.
     */
    public record AbilityHandler(String id, GemAbility ability) {
        public int activate(ServerPlayer player, int tier) {
            return ability.activate(player, tier);
        }

        /** Cooldown id: handler's override if present, else the static fallback. */
        public String cooldownId(ServerPlayer player, int tier) {
            String override = ability.cooldownId(player, tier);
            // A null override falls back to the id this handler was registered under.
            return override != null ? override : id;
        }
    }

    /** Id of the stand-in primary ability bound to every type by default. */
    public static final String PLACEHOLDER_ABILITY_ID = "placeholder";

    /** Cooldown used by the placeholder. */
    private static final int PLACEHOLDER_COOLDOWN_TICKS = 400;

    /**
     * Runtime overrides for ability cooldowns: {@code abilityId -> ticks}.
     * Empty → every ability uses its built-in cooldown.
     */
    private static final Map<String, Integer> COOLDOWN_OVERRIDE_TICKS = new HashMap<>();

    /**
     * Rebuilds the cooldown overrides from the configured per-ability seconds
     * map. Non-positive entries keep the ability's built-in cooldown, so an
     * override never disables one.
     */
    public static void refreshCooldownOverrides(Map<String, Integer> secondsByAbility) {
        // Clearing first means an ability dropped from the config reverts to its built-in
        // cooldown.
        COOLDOWN_OVERRIDE_TICKS.clear();
        for (Map.Entry<String, Integer> entry : secondsByAbility.entrySet()) {
            int seconds = entry.getValue();
            if (seconds > 0) {
                // Seconds become ticks at 20 per second. For example, 15 s becomes 300 ticks.
                COOLDOWN_OVERRIDE_TICKS.put(entry.getKey(), seconds * 20);
            }
        }
    }

    /**
     * Resolves the cooldown to charge for {@code abilityId} given the
     * handler's built-in {@code builtInTicks}: the configured override when
     * one exists, otherwise the built-in value.
     */
    public static int effectiveCooldownTicks(String abilityId, int builtInTicks) {
        Integer override = COOLDOWN_OVERRIDE_TICKS.get(abilityId);
        // An override also applies when builtInTicks is 0, so a configured ability gains a
        // cooldown.
        return override != null ? override : builtInTicks;
    }

    /**
     * Indexed [slot][tierIdx]. Every type starts with a
     * {@value #PLACEHOLDER_ABILITY_ID} handler at the primary slot, which real
     * abilities {@link #register} over.
     */
    private static final EnumMap<GemType, AbilityHandler[][]> BOUND = new EnumMap<>(GemType.class);

    static {
        for (GemType type : GemType.values()) {
            // The array is 4 slots by 2 tiers, matching the slot constants 0..3. Tier index 0
            // holds tier 1.
            BOUND.put(type, new AbilityHandler[4][2]);
            // Only slot 0 gets a default. Slots 1..3 stay null until something registers there.
            register(type, AbilityContext.SLOT_PRIMARY, PLACEHOLDER_ABILITY_ID,
                    (player, tier) -> placeholderPrimary(player, tier));
        }
    }

    /** Binds {@code ability} (identified as {@code abilityId}) to both tiers. */
    public static void register(GemType type, int slot, String abilityId, GemAbility ability) {
        AbilityHandler handler = new AbilityHandler(abilityId, ability);
        AbilityHandler[][] row = BOUND.get(type);
        // One handler instance fills both tiers. Calling register after registerT2 replaces the
        // tier-2 override, so registerT2 must come later.
        row[slot][0] = handler;
        row[slot][1] = handler;
    }

    /** Binds an explicit tier-2-only handler, overriding the tier-1 carry-over. */
    public static void registerT2(GemType type, int slot, String abilityId, GemAbility ability) {
        // A slot outside 0..3 throws here and in register, unlike handler(), which returns null.
        BOUND.get(type)[slot][1] = new AbilityHandler(abilityId, ability);
    }

    /**
     * Resolves the handler bound to (type,tier,slot), or {@code null} when
     * the triple is unbound or {@code slot} is out of range. {@code tier} is
     * clamped to 1..2 so an out-of-range tier never indexes out of bounds.
     */
    public static AbilityHandler handler(GemType type, int slot, int tier) {
        AbilityHandler[][] row = BOUND.get(type);
        if (row == null || slot < 0 || slot >= row.length) return null;
        // Clamping maps tier 0 to the tier-1 handler and tier 5 to the tier-2 handler.
        return row[slot][Math.clamp(tier, 1, 2) - 1];
    }

    /**
     * Placeholder primary: a tier-scaled LUCK + Hero-of-the-Village self-buff
     * plus a small particle burst, cooldown {@link #PLACEHOLDER_COOLDOWN_TICKS}.
     */
    private static int placeholderPrimary(ServerPlayer player, int tier) {
        int duration = tier == 2 ? 240 : 160;
        int amplifier = tier - 1;
        player.addEffect(new MobEffectInstance(MobEffects.LUCK, duration, amplifier));
        player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, duration, amplifier));
        ParticleBudget.Session session = ParticleBudget.newSession();
        // This spawns 12 particles half a block above the feet, spread 0.4 blocks on each axis,
        // with speed 0.
        ParticleBudget.spawn(session, player.level(),
                new DustParticleOptions(0xFFFFD700, 1.0F),
                player.getX(), player.getY() + 0.5, player.getZ(),
                12, 0.4, 0.4, 0.4, 0.0);
        return PLACEHOLDER_COOLDOWN_TICKS;
    }

}
