package com.dalveto.blissgems.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tunables loader: reads {@code config/blissgems/config.json} and clamps every
 * value into its safety ceiling. An out-of-range value is clamped rather than
 * rejected, so a hand-edited config can never weaken a ceiling — only operate
 * inside the safe bounds. Every accessor returns the clamped value.
 */
public final class BlissConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("blissgems-config");

    // ---- safety ceilings — the hard clamp bounds ----
    /** Energy maximum ceiling. */
    public static final int ENERGY_MAX_CEILING = 100;
    /** Energy per-event transfer ceiling. */
    public static final int ENERGY_TRANSFER_CEILING = 10;
    /** Energy loss-threshold (dormancy trigger) ceiling. */
    public static final int ENERGY_THRESHOLD_CEILING = 100;
    /** Tier 2 ability energy-cost ceiling. */
    public static final int TIER2_ENERGY_COST_CEILING = 5;
    /** Global particle cap ceiling. */
    public static final int PARTICLE_GLOBAL_CEILING = 1000;
    /** Per-ability particle cap ceiling. */
    public static final int PARTICLE_PER_ABILITY_CEILING = 500;
    /** Per-player task cap ceiling. */
    public static final int TASK_PER_PLAYER_CEILING = 64;
    /** Global task cap ceiling. */
    public static final int TASK_GLOBAL_CEILING = 1000;
    /** Admin permission level floor. */
    public static final int ADMIN_LEVEL_MIN = 2;
    /** Admin permission level ceiling. */
    public static final int ADMIN_LEVEL_MAX = 4;
    /** Operator cooldown-override floor (seconds); 0 = use the baked-in default. */
    public static final int COOLDOWN_OVERRIDE_MIN_SECONDS = 1;
    /** Operator cooldown-override ceiling (seconds). */
    public static final int COOLDOWN_OVERRIDE_MAX_SECONDS = 600;
    /** Damage/effect magnitude multiplier ceiling. */
    public static final double DAMAGE_MULTIPLIER_MAX = 2.0;
    /** Knockback multiplier ceiling. */
    public static final double KNOCKBACK_MULTIPLIER_MAX = 2.0;

    // ---- defaults: the tuned balance baseline, within the safety envelope ----
    private static final int DEFAULT_ENERGY_MAX = 100;
    private static final int DEFAULT_ENERGY_GAIN = 1;
    private static final int DEFAULT_ENERGY_LOSS = 1;
    private static final int DEFAULT_ENERGY_THRESHOLD = 2;
    private static final int DEFAULT_TIER2_ENERGY_COST = 1;
    private static final int DEFAULT_PARTICLE_GLOBAL = 600;
    private static final int DEFAULT_PARTICLE_PER_ABILITY = 450;
    private static final int DEFAULT_TASK_PER_PLAYER = 12;
    private static final int DEFAULT_TASK_GLOBAL = 200;
    private static final int DEFAULT_ADMIN_LEVEL = 2;
    /**
     * The double defaults must already lie inside the ranges used in load(), because clampDouble
     * returns its fallback without clamping.
     */
    private static final double DEFAULT_DAMAGE_MULTIPLIER = 1.0;
    private static final double DEFAULT_KNOCKBACK_MULTIPLIER = 1.0;

    private static final Gson GSON = new Gson();

    // ---- live values (post-clamp) ----
    private static int energyMax = DEFAULT_ENERGY_MAX;
    /**
     * Until load() succeeds, accessors return these defaults, and the override map stays empty.
     */
    private static int energyGainOnKill = DEFAULT_ENERGY_GAIN;
    private static int energyLossOnDeath = DEFAULT_ENERGY_LOSS;
    private static int energyPassiveThreshold = DEFAULT_ENERGY_THRESHOLD;
    private static int tier2AbilityEnergyCost = DEFAULT_TIER2_ENERGY_COST;
    private static int particleGlobalPerTickCap = DEFAULT_PARTICLE_GLOBAL;
    private static int particlePerAbilityCap = DEFAULT_PARTICLE_PER_ABILITY;
    private static int taskPerPlayerCap = DEFAULT_TASK_PER_PLAYER;
    private static int taskGlobalCap = DEFAULT_TASK_GLOBAL;
    private static int adminPermissionLevel = DEFAULT_ADMIN_LEVEL;
    private static double damageMultiplier = DEFAULT_DAMAGE_MULTIPLIER;
    private static double knockbackMultiplier = DEFAULT_KNOCKBACK_MULTIPLIER;
    private static final Map<String, Integer> ABILITY_COOLDOWN_SECONDS = new HashMap<>();

    private BlissConfig() {}

    /**
     * Load {@code config/blissgems/config.json}, materializing it from the
     * bundled default on first run. The file is never overwritten afterwards.
     * A missing or malformed file leaves the current values in place.
     *
     * @return {@code true} if a readable config was applied; {@code false} if
     *     the file could not be read
     */
    public static boolean load() {
        // Shares the blissgems directory with Messages, so creating it here and there are both
        // harmless repeats.
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("blissgems");
        Path file = dir.resolve("config.json");
        try {
            Files.createDirectories(dir);
            // The bundled default is copied only when the file is absent, so operator edits
            // survive restarts. If the resource is missing, no file is written and the read below
            // fails, returning false.
            if (!Files.exists(file)) {
                try (InputStream in = BlissConfig.class.getResourceAsStream("/default-config.json")) {
                    if (in != null) {
                        Files.copy(in, file);
                    }
                }
            }
        } catch (IOException e) {
            // A directory or copy failure returns before any live value changes.
            LOGGER.error("Failed to materialize default config at {}", file, e);
            return false;
        }
        JsonObject root;
        try (var reader = Files.newBufferedReader(file)) {
            var parsed = GSON.fromJson(reader, JsonObject.class);
            // An empty file parses to null. It returns false with every live value untouched.
            if (parsed == null) {
                return false;
            }
            root = parsed;
        } catch (Exception e) {
            // Any read or parse failure lands here, including a top-level array or other
            // non-object JSON.
            return false; // malformed JSON: current values stand
        }

        // energyMax must be assigned before energyPassiveThreshold, which is capped by it below. A
        // key absent from the file reverts to its default on reload, not to the previous value.
        // For example, energyGainOnKill 50 becomes 10, and -3 becomes 0.
        energyMax = clampInt(root, "energyMax", DEFAULT_ENERGY_MAX, 1, ENERGY_MAX_CEILING);
        energyGainOnKill = clampInt(root, "energyGainOnKill", DEFAULT_ENERGY_GAIN, 0, ENERGY_TRANSFER_CEILING);
        energyLossOnDeath = clampInt(root, "energyLossOnDeath", DEFAULT_ENERGY_LOSS, 0, ENERGY_TRANSFER_CEILING);
        tier2AbilityEnergyCost = clampInt(root, "tier2AbilityEnergyCost", DEFAULT_TIER2_ENERGY_COST, 0,
                TIER2_ENERGY_COST_CEILING);
        particleGlobalPerTickCap = clampInt(root, "particleGlobalPerTickCap", DEFAULT_PARTICLE_GLOBAL, 0,
                PARTICLE_GLOBAL_CEILING);
        particlePerAbilityCap = clampInt(root, "particlePerAbilityCap", DEFAULT_PARTICLE_PER_ABILITY, 0,
                PARTICLE_PER_ABILITY_CEILING);
        // The file keys are taskPerPlayerCeiling and taskGlobalCeiling, not the ...Cap names of
        // the fields.
        taskPerPlayerCap = clampInt(root, "taskPerPlayerCeiling", DEFAULT_TASK_PER_PLAYER, 1, TASK_PER_PLAYER_CEILING);
        taskGlobalCap = clampInt(root, "taskGlobalCeiling", DEFAULT_TASK_GLOBAL, 1, TASK_GLOBAL_CEILING);
        adminPermissionLevel = clampInt(root, "adminPermissionLevel", DEFAULT_ADMIN_LEVEL, ADMIN_LEVEL_MIN,
                ADMIN_LEVEL_MAX);
        // Damage has a floor of 0.5 and knockback a floor of 0.0.
        damageMultiplier = clampDouble(root, "damageMultiplier", DEFAULT_DAMAGE_MULTIPLIER, 0.5,
                DAMAGE_MULTIPLIER_MAX);
        knockbackMultiplier = clampDouble(root, "knockbackMultiplier", DEFAULT_KNOCKBACK_MULTIPLIER, 0.0,
                KNOCKBACK_MULTIPLIER_MAX);
        // Cleared first so an override deleted from the file stops applying after a reload.
        ABILITY_COOLDOWN_SECONDS.clear();
        if (root.has("abilityCooldownSeconds") && root.get("abilityCooldownSeconds").isJsonObject()) {
            JsonObject map = root.getAsJsonObject("abilityCooldownSeconds");
            for (var entry : map.entrySet()) {
                // Zero, negative, absent and non-numeric entries come back as 0 and are not
                // stored, leaving the ability's baked-in cooldown.
                int seconds = cooldownOverrideSeconds(map, entry.getKey());
                if (seconds > 0) {
                    ABILITY_COOLDOWN_SECONDS.put(entry.getKey(), seconds);
                }
            }
        }
        // Dormancy threshold is a loss THRESHOLD: it cannot sit above energyMax.
        energyPassiveThreshold = Math.min(
                clampInt(root, "energyPassiveThreshold", DEFAULT_ENERGY_THRESHOLD, 0, ENERGY_THRESHOLD_CEILING),
                energyMax);
        // True even when the file sets no keys at all; every value then takes its clamped default.
        return true;
    }

    /** {@code /bliss reload}: re-read the config file. Returns load success. */
    public static boolean reload() {
        // A failed reload keeps the values from the last successful load.
        return load();
    }

    /**
     * Clamp an int config value into {@code [min, max]} (the safety ceiling).
     * Falls back to the clamped default when the key is absent or the value is
     * not a number.
     */
    static int clampInt(JsonObject root, String key, int fallback, int min, int max) {
        // Callers must pass min <= max, or Math.clamp throws IllegalArgumentException, and the
        // catch below would throw again.
        if (!root.has(key)) {
            return Math.clamp(fallback, min, max);
        }
        try {
            // A JSON null, object or array throws here and falls back to the default. A numeric
            // string such as "5" parses as 5.
            int raw = root.get(key).getAsInt();
            return Math.clamp(raw, min, max);
        } catch (Exception e) {
            return Math.clamp(fallback, min, max);
        }
    }

    /**
     * Unlike clampInt, an absent or unreadable key returns the fallback as-is, without clamping
     * it.
     */
    static double clampDouble(JsonObject root, String key, double fallback, double min, double max) {
        if (!root.has(key)) {
            return fallback;
        }
        try {
            double raw = root.get(key).getAsDouble();
            return Math.clamp(raw, min, max);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Parse a per-ability cooldown override. Missing/default (0) returns 0; an
     * explicit value is clamped into [COOLDOWN_OVERRIDE_MIN_SECONDS,
     * COOLDOWN_OVERRIDE_MAX_SECONDS] — the lower bound is the safety floor.
     */
    static int cooldownOverrideSeconds(JsonObject map, String ability) {
        // A floor of 0 maps negative values to 0, so they count as "no override". For example, -5
        // becomes 0 and is dropped, 900 becomes 600, and 30 stays 30.
        int seconds = clampInt(map, ability, 0, 0, COOLDOWN_OVERRIDE_MAX_SECONDS);
        if (seconds <= 0) {
            return 0; // default: the ability's baked-in cooldown stands
        }
        // The result here always lies in [1, 600].
        return Math.clamp(seconds, COOLDOWN_OVERRIDE_MIN_SECONDS,
                COOLDOWN_OVERRIDE_MAX_SECONDS);
    }

    public static int energyMax() {
        return energyMax;
    }

    public static int energyGainOnKill() {
        return energyGainOnKill;
    }

    public static int energyLossOnDeath() {
        return energyLossOnDeath;
    }

    public static int energyPassiveThreshold() {
        return energyPassiveThreshold;
    }

    public static int tier2AbilityEnergyCost() {
        return tier2AbilityEnergyCost;
    }

    public static int particleGlobalPerTickCap() {
        return particleGlobalPerTickCap;
    }

    public static int particlePerAbilityCap() {
        return particlePerAbilityCap;
    }

    public static int taskPerPlayerCap() {
        return taskPerPlayerCap;
    }

    public static int taskGlobalCap() {
        return taskGlobalCap;
    }

    public static int adminPermissionLevel() {
        return adminPermissionLevel;
    }

    public static double damageMultiplier() {
        return damageMultiplier;
    }

    public static double knockbackMultiplier() {
        return knockbackMultiplier;
    }

    /**
     * Callers get an unmodifiable snapshot. A later reload does not change a map already handed
     * out.
     */
    public static Map<String, Integer> abilityCooldownOverrides() {
        return Map.copyOf(ABILITY_COOLDOWN_SECONDS);
    }
}
