package com.dalveto.blissgems.cooldown;

import com.dalveto.blissgems.state.CooldownState;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Centraliza los cooldowns y limites de uso de las habilidades de gema.
 *
 * <ul>
 *   <li><b>Cooldowns</b> por habilidad: cada (gema, habilidad) guarda el tick en el que
 *       deja de estar en cooldown. Si el tick actual es anterior, sigue en cooldown.</li>
 *   <li><b>Limite de uso general</b>: independientemente de la gema, un jugador no puede
 *       activar ninguna habilidad mas de una vez cada 10 ticks.</li>
 * </ul>
 *
 * <p>Estado en memoria; {@link #persist} lo guarda y lo vacia, {@link #restore} lo recupera.
 */
public final class CooldownTracker {

    /** Limite minimo, en ticks, entre habilidades para cualquier gema. */
    public static final int MIN_TICKS_BETWEEN_ACTIVATIONS = 10;

    /** Tope, en ticks, al restaurar un cooldown guardado: 24 horas reales a 20 TPS. */
    private static final int MAX_RESTORED_REMAINING_TICKS = 20 * 60 * 60 * 24;

    /** UUID → (habilidad → tick en el que expira). */
    private static final Map<UUID, Map<String, Integer>> EXPIRY_TICK = new HashMap<>();
    /** UUID → tick de la ultima activacion general. */
    private static final Map<UUID, Integer> LAST_ACTIVATION_TICK = new HashMap<>();

    private CooldownTracker() { }

    /** {@code true} si la habilidad de la gema sigue en cooldown en el tick actual. */
    public static boolean isOnCooldown(ServerPlayer player, String gemId, String abilityId, int nowTick) {
        // Expired entries are removed only here, in persist and in clear. anyAbilityOnCooldown
        // skips them but leaves them in the map.
        Map<String, Integer> map = EXPIRY_TICK.get(player.getUUID());
        if (map == null) return false;
        String key = key(gemId, abilityId);
        Integer expiry = map.get(key);
        if (expiry == null) return false;
        // An expiry equal to nowTick is no longer on cooldown. With expiry 1200, ticks up to 1199
        // still count.
        if (expiry <= nowTick) {
            map.remove(key);
            return false;
        }
        return true;
    }

    /** Marca la habilidad como en cooldown durante {@code ticks} a partir del tick actual. */
    public static void setCooldown(ServerPlayer player, String gemId, String abilityId, int ticks, int nowTick) {
        // Zero or negative ticks leave any existing cooldown untouched; they do not clear it.
        if (ticks <= 0) return;
        // Overwrites the previous expiry, even a later one. For example, nowTick 1000 with 200
        // ticks stores 1200.
        EXPIRY_TICK.computeIfAbsent(player.getUUID(), k -> new HashMap<>())
                .put(key(gemId, abilityId), nowTick + ticks);
    }

    /** Numero de gemas cuyo prefijo de cooldown sigue activo. */
    public static int cooldownCount(ServerPlayer player, Collection<String> gemIds, int nowTick) {
        int n = 0;
        for (String gemId : gemIds) {
            if (anyAbilityOnCooldown(player, gemId, nowTick)) n++;
        }
        return n;
    }

    private static boolean anyAbilityOnCooldown(ServerPlayer player, String gemId, int nowTick) {
        Map<String, Integer> map = EXPIRY_TICK.get(player.getUUID());
        if (map == null) return false;
        // The trailing "/" keeps gem "a" from matching keys of gem "ab".
        String prefix = gemId + "/";
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            if (e.getKey().startsWith(prefix) && e.getValue() > nowTick) return true;
        }
        return false;
    }

    /** {@code true} si el jugador activo una habilidad hace menos de {@link #MIN_TICKS_BETWEEN_ACTIVATIONS}. */
    public static boolean isRateLimited(ServerPlayer player, int nowTick) {
        return isRateLimitedAt(LAST_ACTIVATION_TICK.get(player.getUUID()), nowTick);
    }

    /** Logica pura del rate-limit (separada de los mapas globales); testeable sin juego. */
    static boolean isRateLimitedAt(Integer lastActivationTick, int nowTick) {
        if (lastActivationTick == null) return false;
        // With last 100, tick 109 gives 9 < 10 and is limited, while tick 110 is allowed. A
        // nowTick below the stored tick gives a negative gap and counts as limited.
        return nowTick - lastActivationTick < MIN_TICKS_BETWEEN_ACTIVATIONS;
    }

    /** Registra una activacion (resetea el limite de uso). */
    public static void recordActivation(ServerPlayer player, int nowTick) {
        LAST_ACTIVATION_TICK.put(player.getUUID(), nowTick);
    }

    /** Elimina todos los cooldowns del jugador. */
    public static void clear(ServerPlayer player) {
        UUID id = player.getUUID();
        EXPIRY_TICK.remove(id);
        LAST_ACTIVATION_TICK.remove(id);
    }

    // --- Persistencia ---

    /**
     * Guarda los cooldowns <b>todavia activos</b> y el tiempo restante del rate-limit
     * general, con las expiraciones en tiempo real (ms), y vacia el estado en memoria.
     */
    public static void persist(ServerPlayer player, int nowTick) {
        UUID id = player.getUUID();
        // Ticks are turned into wall-clock time so that time spent offline also runs down the
        // cooldowns.
        long nowMillis = System.currentTimeMillis();

        Map<String, Long> entries = new HashMap<>();
        Map<String, Integer> map = EXPIRY_TICK.get(id);
        if (map != null) {
            for (Map.Entry<String, Integer> e : map.entrySet()) {
                int left = e.getValue() - nowTick;
                // Uses long math at 50 ms per tick, so 200 ticks left becomes nowMillis + 10000.
                if (left > 0) entries.put(e.getKey(), nowMillis + left * 50L);
            }
        }

        int rateLeft = 0;
        Integer last = LAST_ACTIVATION_TICK.get(id);
        // With last 95 and now 100 this is 5. An expired limit gives a negative value, which is
        // floored to 0 below.
        if (last != null) rateLeft = (MIN_TICKS_BETWEEN_ACTIVATIONS - (nowTick - last));

        CooldownState.save(id, new CooldownState.Snapshot(entries, Math.max(0, rateLeft)));
        // Memory is emptied after saving because tick numbers from this session are not comparable
        // with those of the next.
        clear(player);
    }

    /**
     * Restaura los cooldowns y el rate-limit guardados, calculando lo que queda en tiempo
     * real desde el guardado. Si el rate-limit aun no habia vencido, se re-arma relativo al
     * tick actual para que conserve el resto.
     */
    public static void restore(ServerPlayer player, int nowTick) {
        UUID id = player.getUUID();
        CooldownState.Snapshot snap = CooldownState.load(id);
        // With no snapshot nothing changes, and existing in-memory state is kept.
        if (snap == null) return;
        long nowMillis = System.currentTimeMillis();
        // Merges into any existing map without clearing it first.
        for (Map.Entry<String, Long> e : snap.entries().entrySet()) {
            // The cap keeps the cast to int lossless.
            long remainingTicks = restoredRemainingTicks(e.getValue(), nowMillis);
            if (remainingTicks > 0L) {
                EXPIRY_TICK.computeIfAbsent(id, k -> new HashMap<>())
                        .put(e.getKey(), nowTick + (int) remainingTicks);
            }
        }

        // The rate-limit gap is stored in ticks, not wall time, so offline time does not shorten
        // it.
        Integer rearmed = rearmActivationTick(nowTick, snap.rateLimitRemainingTicks());
        if (rearmed != null) LAST_ACTIVATION_TICK.put(id, rearmed);
    }

    /**
     * Convierte el tiempo real que queda hasta la expiracion en ticks (1 tick = 50 ms),
     * redondeando hacia arriba y acotado a {@link #MAX_RESTORED_REMAINING_TICKS}.
     *
     * @param expiryMillis instante (epoch ms) en el que expiraba el cooldown al guardar
     * @param nowMillis    instante (epoch ms) actual, al restaurar
     * @return ticks que quedan de cooldown; {@code 0} si ya expiro
     */
    static long restoredRemainingTicks(long expiryMillis, long nowMillis) {
        // Adding 49 rounds up: 1 ms gives 1 tick, 50 ms gives 1 tick and 51 ms gives 2. Past
        // expiries give 0 or less.
        long remainingTicks = (expiryMillis - nowMillis + 49L) / 50L;
        if (remainingTicks <= 0L) return 0L;
        return Math.min(remainingTicks, MAX_RESTORED_REMAINING_TICKS);
    }

    /**
     * Calcula el tick de activacion a re-sembrar a partir del {@code nowTick} de la nueva
     * sesion y los {@code savedGapTicks} que quedaban del rate-limit al guardar.
     *
     * @return el tick a sembrar, o {@code null} si el rate-limit ya habia vencido (no hay
     *         nada que re-armar).
     */
    static Integer rearmActivationTick(int nowTick, int savedGapTicks) {
        if (savedGapTicks <= 0) return null;
        int gap = Math.min(savedGapTicks, MIN_TICKS_BETWEEN_ACTIVATIONS);
        // With nowTick 500 and gap 4 this returns 494, so isRateLimitedAt blocks until tick 504.
        // Capping the gap at 10 keeps the result at or before nowTick.
        return nowTick - (MIN_TICKS_BETWEEN_ACTIVATIONS - gap);
    }

    private static String key(String gemId, String abilityId) {
        return gemId + "/" + abilityId;
    }
}
