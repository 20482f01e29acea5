package com.dalveto.blissgems.energy;

import com.dalveto.blissgems.config.BlissConfig;
import com.dalveto.blissgems.state.GemsState;
import com.dalveto.blissgems.state.StateStorage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Energia global del jugador (pool compartido).
 *
 * <ul>
 *   <li>{@link #lose(ServerPlayer, int)} resta energia hasta cero.</li>
 *   <li>Se recupera por tiempo (+{@value #REGEN_AMOUNT} por intervalo de
 *       {@value #REGEN_INTERVAL_TICKS} ticks) y con {@link #gain}.</li>
 *   <li>Maximo configurable ({@link com.dalveto.blissgems.config.BlissConfig#energyMax()}).</li>
 *   <li>Persiste en un archivo {@code <uuid>.json} dentro de {@link StateStorage#energyDir()}.</li>
 * </ul>
 */
public final class EnergyManager {

    /** UUID -> energia actual. */
    private static final Map<UUID, Integer> ENERGY = new HashMap<>();

    /** Intervalo de la regeneracion pasiva por tiempo (240 ticks = 12 s). */
    public static final int REGEN_INTERVAL_TICKS = 240;
    /** Energia recuperada por cada intervalo. */
    public static final int REGEN_AMOUNT = 5;

    private EnergyManager() {}

    /** Energia actual del jugador (clamp a 0..max). Carga de disco si hace falta. */
    public static int energy(ServerPlayer player) {
        UUID id = player.getUUID();
        Integer v = ENERGY.get(id);
        // A missing entry is read from disk. A missing or malformed file yields a full pool.
        if (v == null) {
            v = readFromDisk(id);
            ENERGY.put(id, v);
        }
        // Clamped on read as well, so a lowered energyMax() takes effect on stored values.
        // Math.clamp throws if energyMax() is below 0.
        return Math.clamp(v, 0, BlissConfig.energyMax());
    }

    /** {@code true} si la energia actual es >= {@code threshold}. */
    public static boolean hasEnergy(ServerPlayer player, int threshold) {
        return energy(player) >= threshold;
    }

    /**
     * Suma energia al pool, saturando en el maximo:
     * si ya esta llena, no hace nada.
     */
    public static void gain(ServerPlayer player, int amount) {
        if (amount <= 0) return;
        int current = energy(player);
        // Nothing is written when full. Otherwise set clamps the sum, so with max 100 and current
        // 98, gaining 5 gives 100.
        if (current >= BlissConfig.energyMax()) return;
        set(player, current + amount);
    }

    /**
     * Regeneracion pasiva por tiempo. No hace nada si la energia ya esta al maximo o si el
     * jugador no tiene ninguna gema.
     */
    public static void passiveRegen(ServerPlayer player) {
        if (energy(player) >= BlissConfig.energyMax()) return;
        // Players without any gem never regenerate.
        if (GemsState.all(player.getUUID()).isEmpty()) return;
        gain(player, REGEN_AMOUNT);
    }

    /** Resta energia del pool. Minimo 0 (no se permite negativa). */
    public static void lose(ServerPlayer player, int amount) {
        // A non-positive amount is ignored rather than added.
        if (amount <= 0) return;
        set(player, energy(player) - amount);
    }

    /** Consume energia del pool (alias semantico de {@link #lose}). */
    public static void spend(ServerPlayer player, int amount) {
        if (amount <= 0) return;
        set(player, energy(player) - amount);
    }

    /** Reemplaza el pool clampeado a 0..max y persiste. */
    public static void set(ServerPlayer player, int amount) {
        int clamped = Math.clamp(amount, 0, BlissConfig.energyMax());
        ENERGY.put(player.getUUID(), clamped);
        // Every change writes the file immediately, not only on saveAll.
        save(player.getUUID());
    }

    /** Carga la energia desde disco. */
    public static void load(ServerPlayer player) {
        ENERGY.put(player.getUUID(), readFromDisk(player.getUUID()));
    }

    /** Persiste todas las energias en memoria a disco. */
    public static void saveAll() {
        for (UUID id : ENERGY.keySet()) save(id);
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static void save(UUID id) {
        JsonObject root = new JsonObject();
        Integer v = ENERGY.get(id);
        if (v == null) return;
        root.addProperty("energy", v);
        StateStorage.saveJson(StateStorage.energyDir().resolve(id + ".json"), GSON.toJson(root));
    }

    private static int readFromDisk(UUID id) {
        Path file = StateStorage.energyDir().resolve(id + ".json");
        String json = StateStorage.readJson(file);
        // No file means a new player, who starts at the maximum.
        if (json == null) return BlissConfig.energyMax();
        try {
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            if (root != null && root.has("energy")) {
                return Math.clamp(root.get("energy").getAsInt(), 0, BlissConfig.energyMax());
            }
        } catch (Exception e) {
            LOGGER.warn("Malformed energy file for {}", id);
        }
        return BlissConfig.energyMax();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("blissgems-energy");
}
