package com.dalveto.blissgems.ability;

import com.dalveto.blissgems.GemType;
import com.dalveto.blissgems.abilities.AstraAbilities;
import com.dalveto.blissgems.config.BlissConfig;
import com.dalveto.blissgems.cooldown.CooldownTracker;
import com.dalveto.blissgems.energy.EnergyManager;
import com.dalveto.blissgems.state.GemsState;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side ability validation as one ordered function. Callers only proceed
 * with the activation on {@link Result#SUCCESS}.
 *
 * <p>The checks run in this order:
 * <ol>
 *   <li>{@code NOT_REGISTERED} / {@code FORGED_ITEM} — unknown gem id, or a
 *       type/tier that disagrees with the registered record;</li>
 *   <li>{@code SLOT_UNAVAILABLE} — no handler bound for the slot;</li>
 *   <li>{@code SUPPRESSED} — Void Astra suppression window;</li>
 *   <li>{@code ON_COOLDOWN} — per-ability lockout;</li>
 *   <li>{@code INSUFFICIENT_ENERGY} — tier-2 energy gate;</li>
 *   <li>{@code RATE_LIMITED} — the global activation throttle.</li>
 * </ol>
 */
public final class AbilityContext {

    public static final int SLOT_PRIMARY = 0;
    public static final int SLOT_SECONDARY = 1;
    public static final int SLOT_TERTIARY = 2;
    public static final int SLOT_QUATERNARY = 3;

    private AbilityContext() { }

    public enum Result {
        /** Proceed with the activation. */
        SUCCESS,
        /** Unknown or missing {@code gemId}. */
        NOT_REGISTERED,
        /** Registered id but its type/tier disagrees with the claimed gem. */
        FORGED_ITEM,
        /** No handler bound for the slot+tier — nothing to dispatch. */
        SLOT_UNAVAILABLE,
        /** Void Astra suppression window is open. */
        SUPPRESSED,
        /** Cooldown still running for this exact ability. */
        ON_COOLDOWN,
        /** Not enough energy for the tier-2 activation cost. */
        INSUFFICIENT_ENERGY,
        /** Rejected by the global activation throttle. */
        RATE_LIMITED
    }

    /** Carries the validated record alongside the result. */
    public record Outcome(Result result, GemsState.GemRecord record) { }

    /**
     * Ordered validation. {@code claimedType}/{@code claimedTier}/
     * {@code abilityId} come from the caller — the registry entry for
     * {@code gemId} is the source of truth, the claim is checked against it.
     *
     * @param abilityId  the dispatched ability id, or {@code null} if the slot has
     *                   no handler registered (→ {@link Result#SLOT_UNAVAILABLE})
     */
    public static Outcome validate(ServerPlayer player, GemType claimedType, int claimedTier,
                                   String gemId, String abilityId, MinecraftServer server) {
        // The tick is read once, so the suppression, cooldown and rate-limit checks all judge the
        // same moment.
        int now = server.getTickCount();

        // 1. registry membership
        GemsState.GemRecord record = gemId == null ? null : GemsState.find(player.getUUID(), gemId);
        // A null gemId skips the lookup. The outcome carries no record only in this case.
        if (record == null) return new Outcome(Result.NOT_REGISTERED, null);
        // Both values come from the registry record. Claiming tier 2 on a tier-1 record is enough
        // to fail here.
        if (record.type() != claimedType || record.tier() != claimedTier) {
            return new Outcome(Result.FORGED_ITEM, record);
        }
        // This is checked only after the registry checks, so an unbound slot on a mismatched item
        // reports FORGED_ITEM.
        if (abilityId == null) return new Outcome(Result.SLOT_UNAVAILABLE, record);

        // 2. suppression window
        if (AstraAbilities.isVoidSuppressed(player, now)) {
            // The order of the checks decides which Result is reported. A player who is both
            // suppressed and on cooldown gets SUPPRESSED.
            return new Outcome(Result.SUPPRESSED, record);
        }

        // 3. cooldown lockout, keyed by the exact ability
        if (CooldownTracker.isOnCooldown(player, gemId, abilityId, now)) {
            return new Outcome(Result.ON_COOLDOWN, record);
        }

        // 4. energy — only tier-2 activations carry a flat cost; tier 1 costs 0.
        int energyCost = record.tier() == 2 ? BlissConfig.tier2AbilityEnergyCost() : 0;
        // The cost comes from the registered tier, not the claim. Tier 1 asks hasEnergy with a
        // cost of 0.
        if (!EnergyManager.hasEnergy(player, energyCost)) {
            return new Outcome(Result.INSUFFICIENT_ENERGY, record);
        }

        // 5. global rate limit, checked last
        if (CooldownTracker.isRateLimited(player, now)) {
            // A player who is on cooldown and also throttled gets ON_COOLDOWN, because this check
            // comes last.
            return new Outcome(Result.RATE_LIMITED, record);
        }

        return new Outcome(Result.SUCCESS, record);
    }
}
