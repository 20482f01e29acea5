package com.dalveto.blissgems.state;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-player trapped-soul counts.
 *
 * <p>{@link #capture(UUID)} adds one soul, capped at two. {@link #release(UUID)}
 * resets to zero. Counts persist to {@code souls/{uuid}.json} as {"souls": n}.
 */
public final class SoulState {
    /** Maximum stored souls per player. */
    public static final int MAX_SOULS = 2;

    private static final Logger LOGGER = LoggerFactory.getLogger("blissgems-souls");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Cached counts, lazily populated from disk. */
    private static final Map<UUID, Integer> SOULS = new HashMap<>();

    private SoulState() {}

    /** The player's current stored souls, always within {@code [0, MAX_SOULS]}. */
    public static int souls(UUID player) {
        Integer value = SOULS.get(player);
        if (value == null) {
            value = readFromDisk(player);
            // The disk value is cached even when the file was missing or malformed, so the file is
            // not reread.
            SOULS.put(player, value);
        }
        return Math.clamp(value, 0, MAX_SOULS);
    }

    /** Adds one soul for {@code player}. Returns false if already at the cap. */
    public static boolean capture(UUID player) {
        int current = souls(player);
        // At the cap, nothing is written.
        if (current >= MAX_SOULS) {
            return false;
        }
        set(player, current + 1);
        return true;
    }

    /** Resets a player's souls to zero. */
    public static void release(UUID player) {
        set(player, 0);
    }

    /** Sets a player's soul count, clamped to {@code [0, MAX_SOULS]}, persisting it to disk. */
    public static void set(UUID player, int amount) {
        // For example, 5 stores 2 and -1 stores 0. The file is rewritten even when the value is
        // unchanged.
        int clamped = Math.clamp(amount, 0, MAX_SOULS);
        SOULS.put(player, clamped);
        save(player);
    }

    private static void save(UUID id) {
        JsonObject root = new JsonObject();
        // Only a cached count is saved, and set() always caches before calling here.
        Integer value = SOULS.get(id);
        if (value == null) {
            return;
        }
        root.addProperty("souls", value);
        StateStorage.saveJson(StateStorage.soulsDir().resolve(id + ".json"), GSON.toJson(root));
    }

    /** Reads a player's stored souls from disk; a missing or malformed file reads as zero. */
    private static int readFromDisk(UUID id) {
        String json = StateStorage.readJson(StateStorage.soulsDir().resolve(id + ".json"));
        return soulsFromJson(json, id);
    }

    /** Parses a persisted soul file to a clamped count; visible for testing. */
    static int soulsFromJson(String json, UUID player) {
        if (json == null) {
            return 0;
        }
        try {
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            if (root == null || !root.has("souls")) {
                return 0;
            }
            // Out-of-range stored counts are clamped, so 7 reads as 2. A non-numeric value throws
            // and reads as 0.
            return Math.clamp(root.get("souls").getAsInt(), 0, MAX_SOULS);
        } catch (Exception e) {
            LOGGER.warn("Malformed soul file for {}", player);
            return 0;
        }
    }
}
