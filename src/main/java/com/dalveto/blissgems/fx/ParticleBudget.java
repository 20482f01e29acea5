package com.dalveto.blissgems.fx;

import com.dalveto.blissgems.config.BlissConfig;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;

/**
 * Limita la cantidad de particulas que las habilidades pueden emitir por activacion y por
 * tick global, bajando la densidad en lugar de quitar el efecto.
 */
public final class ParticleBudget {

    /**
     * Shared by all sessions, and only resetTick zeroes it. It must be reset each tick or emission
     * stops for good once the cap is reached.
     */
    private static int emittedThisTick;

    private ParticleBudget() { }

    /** Presupuesto individual de una habilidad; se crea con {@link #newSession()}. */
    public static final class Session {
        /**
         * The cap is read once at creation, so later config changes do not affect live sessions.
         */
        private int remaining = BlissConfig.particlePerAbilityCap();

        private Session() { }

        public int remaining() {
            return remaining;
        }
    }

    public static Session newSession() {
        return new Session();
    }

    /** Reinicia el contador global del tick. */
    public static void resetTick() {
        emittedThisTick = 0;
    }

    /**
     * Emite {@code count} particulas si quedan en ambos presupuestos; las que excedan el
     * cupo se recortan.
     */
    public static boolean spawn(Session session, ServerLevel level, ParticleOptions particle,
                                double x, double y, double z, int count,
                                double dx, double dy, double dz, double speed) {
        // Returns true even when the count was trimmed, and false only when nothing was sent.
        if (session == null || count <= 0) return false;
        int allowed = allowance(
                count,
                session.remaining,
                emittedThisTick,
                BlissConfig.particleGlobalPerTickCap()
        );
        if (allowed <= 0) return false;
        session.remaining -= allowed;
        emittedThisTick += allowed;
        level.sendParticles(particle, x, y, z, allowed, dx, dy, dz, speed);
        return true;
    }

    static int allowance(int requested, int sessionRemaining, int emittedThisTick, int globalCap) {
        if (requested <= 0) return 0;
        // With 30 requested, cap 100, 90 already emitted and 50 left in the session, 10 are
        // allowed. Past the cap the value goes negative and is floored to 0.
        int allowed = Math.min(requested, globalCap - emittedThisTick);
        return Math.max(0, Math.min(allowed, sessionRemaining));
    }
}
