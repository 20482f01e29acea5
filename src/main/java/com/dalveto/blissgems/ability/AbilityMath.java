package com.dalveto.blissgems.ability;

import com.dalveto.blissgems.config.BlissConfig;

/**
 * Single home for ability damage/knockback scaling, so the configured
 * multipliers are applied in one place.
 */
public final class AbilityMath {

    private AbilityMath() { }

    /** Scales a damage amount by the damage multiplier. */
    public static float damage(float base) {
        return scaleDamage(base, BlissConfig.damageMultiplier());
    }

    /** Pure half of {@link #damage}, multiplier injected. */
    static float scaleDamage(float base, double multiplier) {
        // The product is computed in double and then narrowed. For example, 4.0f with a multiplier
        // of 1.5 gives 6.0f.
        return (float) (base * multiplier);
    }

    /** Scales a knockback strength by the knockback multiplier. */
    public static double knockback(double base) {
        // The multiplier is read on every call, and the result stays in double.
        return base * BlissConfig.knockbackMultiplier();
    }
}
