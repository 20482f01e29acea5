package com.dalveto.blissgems.state;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-player cooldown persistence.
 *
 * <p>On every save the whole per-source map goes to one JSON file
 * {@code cooldowns/{uuid}.json}: {"entries": {
 * "11111111-2222-4333-8444-555555555555/feastmode": 53000}}, plus the
 * activation-rate-limit remainder as {@code "rateLimitRemainingTicks"}
 * (omitted when zero). Keys are {@code uuid/abilityId}. Non-positive entries are
 * pruned at save time, and every load keeps only live ({@code > 0}) entries.
 * Malformed files restore nothing.
 */
public final class CooldownState {
    private static final Logger LOGGER = LoggerFactory.getLogger("blissgems-cooldowns");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * A player's persisted cooldown remainders, in ticks. {@code entries} maps
     * {@code uuid/abilityId} to remaining ticks; zero or negative values never
     * survive save or load (pruned and ignored respectively).
     */
    public record Snapshot(Map<String, Long> entries, int rateLimitRemainingTicks) {}

    private CooldownState() {}

    /** Writes a player's snapshot to their cooldown file. */
    public static void save(UUID player, Snapshot snapshot) {
        StateStorage.saveJson(fileFor(player), snapshotJson(snapshot));
    }

    /** Serializes a snapshot to its file content; visible for testing. */
    static String snapshotJson(Snapshot snapshot) {
        JsonObject root = new JsonObject();
        JsonObject entries = new JsonObject();
        for (Map.Entry<String, Long> entry : snapshot.entries().entrySet()) {
            // Only strictly positive remainders are written, so an all-expired map still
            // serializes as an empty "entries" object.
            if (entry.getValue() > 0) {
                entries.addProperty(entry.getKey(), entry.getValue());
            }
        }
        root.add("entries", entries);
        // Zero or negative is omitted, and a missing key loads as 0, so the round trip is
        // unchanged.
        if (snapshot.rateLimitRemainingTicks() > 0) {
            root.addProperty("rateLimitRemainingTicks", snapshot.rateLimitRemainingTicks());
        }
        return GSON.toJson(root);
    }

    /** Reads a player's snapshot, or {@code null} when there is nothing to restore. */
    public static Snapshot load(UUID player) {
        String json = StateStorage.readJson(fileFor(player));
        return parseSnapshotJson(json, player);
    }

    /**
     * Parses persisted cooldown file content; {@code null} means no file, or a
     * malformed one, which logs a warning.
     */
    static Snapshot parseSnapshotJson(String json, UUID player) {
        if (json == null) {
            return null;
        }
        try {
            // Blank content parses to null and counts as nothing to restore, without a warning.
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            if (root == null) {
                return null;
            }
            Map<String, Long> entries = new HashMap<>();
            if (root.has("entries") && root.get("entries").isJsonObject()) {
                JsonObject entryMap = root.getAsJsonObject("entries");
                for (Map.Entry<String, JsonElement> entry : entryMap.entrySet()) {
                    // A non-numeric value throws here and discards the whole file, whereas a bad
                    // key only drops its own entry.
                    long expiry = entry.getValue().getAsLong();
                    // Restore only live entries under well-formed keys; malformed
                    // keys are dropped per entry without failing the rest of the file.
                    if (expiry > 0 && validKey(entry.getKey())) {
                        entries.put(entry.getKey(), expiry);
                    }
                }
            }
            // A negative stored remainder is raised to 0.
            int rateLimit = root.has("rateLimitRemainingTicks")
                    ? Math.max(0, root.get("rateLimitRemainingTicks").getAsInt())
                    : 0;
            return new Snapshot(entries, rateLimit);
        } catch (Exception e) {
            LOGGER.warn("Malformed cooldown file for {}, snapshot ignored", player);
            return null;
        }
    }

    /** Deletes every per-player cooldown file. */
    public static void deleteAll() {
        Path dir = StateStorage.cooldownsDir();
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                // Subdirectories are left in place, and an I/O error ends the loop with the
                // remaining files undeleted.
                if (Files.isRegularFile(file)) {
                    Files.deleteIfExists(file);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to clear the cooldowns directory {}", dir);
        }
    }

    /**
     * Key rule: {@code uuid/abilityId}, one separator with a UUID before it and a
     * non-empty part after it, total length ≤ 128.
     */
    private static boolean validKey(String key) {
        // A canonical UUID plus the slash takes 37 characters, which leaves at most 91 for the
        // ability id.
        if (key == null || key.length() > 128) {
            return false;
        }
        int slash = key.indexOf('/');
        // Rejects a missing or leading slash, an empty ability id, and any second slash.
        if (slash <= 0 || slash == key.length() - 1 || key.indexOf('/', slash + 1) != -1) {
            return false;
        }
        try {
            UUID.fromString(key.substring(0, slash));
            return true;
        } catch (IllegalArgumentException invalidUuid) {
            return false;
        }
    }

    private static Path fileFor(UUID player) {
        return StateStorage.cooldownsDir().resolve(player + ".json");
    }
}
