package com.dalveto.blissgems.state;

import com.dalveto.blissgems.GemType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists and queries gem registry data by player UUID.
 *
 * <p>Each file, {@code players/{uuid}.json}, holds the registry entries only:
 * {"gems":[{"id":"…","type":"water","tier":2}, …]}, with tiers in {1,2}.
 */
public final class GemsState {
    private static final Logger LOGGER = LoggerFactory.getLogger("blissgems-gems");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<UUID, List<GemRecord>> BY_PLAYER = new HashMap<>();

    private GemsState() {}

    /** One registered gem, exactly as persisted. */
    public record GemRecord(String gemId, String typeName, int tier) {
        public GemType type() {
            return GemType.parse(typeName);
        }
    }

    /** Registers a new gem with a random unique id; returns null if refused. */
    public static GemRecord register(UUID player, GemType type, int tier) {
        return register(player, type, tier, UUID.randomUUID().toString());
    }

    /** Registers one gem under the given id; a refused registration returns null. */
    public static GemRecord register(UUID player, GemType type, int tier, String gemId) {
        String refusal = registrationRefusal(player, type, tier);
        if (refusal != null) {
            LOGGER.warn("Refused gem registration for {}: {}", player, refusal);
            return null;
        }
        // The type name is stored lowercase. Tiers outside {1,2} are clamped, so 0 is stored as 1
        // and 3 as 2.
        GemRecord record = new GemRecord(gemId, type.name().toLowerCase(Locale.ROOT), Math.clamp(tier, 1, 2));
        BY_PLAYER.computeIfAbsent(player, ignored -> new ArrayList<>()).add(record);
        // Every registration rewrites the player's whole file synchronously.
        save(player);
        return record;
    }

    /** The reason a registration would be refused, or null when allowed. */
    public static String registrationRefusal(UUID player, GemType type, int tier) {
        // Without an in-memory list (never loaded, or cleared), nothing is refused, and this
        // method does not read the file.
        List<GemRecord> gems = BY_PLAYER.get(player);
        if (gems == null) {
            return null;
        }
        for (GemRecord gem : gems) {
            // This check runs before the cap, so an exact repeat reports "duplicate-tier" even
            // when the type is also at its limit.
            // Stored tiers are clamped, so the asked tier is compared clamped as well.
            if (gem.type() == type && gem.tier() == Math.clamp(tier, 1, 2)) {
                return "duplicate-tier";
            }
        }
        int ofType = 0;
        for (GemRecord gem : gems) {
            if (gem.type() == type) {
                ofType++;
            }
        }
        // At most two gems per type. Since stored tiers are 1 or 2 and repeats are refused, two of
        // a type means one of each tier.
        return ofType >= 2 ? "type-cap" : null;
    }

    /** The record with the given id, or null if this player has no such gem registered. */
    public static GemRecord find(UUID player, String gemId) {
        List<GemRecord> gems = BY_PLAYER.get(player);
        if (gems == null || gemId == null) {
            return null;
        }
        for (GemRecord gem : gems) {
            if (gem.gemId().equals(gemId)) {
                return gem;
            }
        }
        return null;
    }

    /** All registered records for a player (possibly empty). */
    public static List<GemRecord> all(UUID player) {
        List<GemRecord> gems = BY_PLAYER.get(player);
        // Returns a copy so callers cannot change the cache; with no list, an immutable empty list
        // is returned.
        return gems == null ? List.of() : List.copyOf(gems);
    }

    /** Loads one player's gems file into memory (null/absent file = no records). */
    public static void load(UUID player) {
        String json = StateStorage.readJson(fileFor(player));
        List<GemRecord> gems = parseRegistryJson(json, player);
        // Replaces any in-memory list, even with an empty one when the file is missing or
        // malformed, so the next save writes an empty registry over that file.
        BY_PLAYER.put(player, gems);
    }

    /** Serializes a registry to its file content; visible for testing. */
    static String registryJson(List<GemRecord> records) {
        JsonArray array = new JsonArray();
        for (GemRecord gem : records) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", gem.gemId());
            entry.addProperty("type", gem.typeName());
            entry.addProperty("tier", gem.tier());
            array.add(entry);
        }
        JsonObject root = new JsonObject();
        root.add("gems", array);
        return GSON.toJson(root);
    }

    /**
     * Parses persisted gem files. Only the registry representation is recognized — a
     * {@code gems} key whose entries have a valid id, type, and tier in {1,2}; malformed
     * entries are skipped. A file without a {@code gems} key, or a malformed file,
     * restores nothing.
     */
    static List<GemRecord> parseRegistryJson(String json, UUID player) {
        List<GemRecord> gems = new ArrayList<>();
        if (json == null) {
            return gems;
        }
        try {
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            if (root == null || !root.has("gems")) {
                LOGGER.warn("Gems file for {} has no registry content; registrations reset", player);
                return gems;
            }
            List<GemRecord> parsed = new ArrayList<>();
            // A "gems" value that is not an array throws and resets the whole file, while a bad
            // entry is only skipped.
            for (JsonElement element : root.getAsJsonArray("gems")) {
                GemRecord gem = parseEntry(element);
                if (gem != null) {
                    parsed.add(gem);
                }
            }
            return dedupe(parsed, player);
        } catch (Exception e) {
            LOGGER.warn("Malformed gems file for {}, registrations reset", player);
            return gems;
        }
    }

    /** Keeps the first registration for a type+tier; drops repeats. */
    static List<GemRecord> dedupe(List<GemRecord> parsed, UUID player) {
        List<GemRecord> out = new ArrayList<>();
        Set<String> seenTypeTier = new HashSet<>();
        for (GemRecord gem : parsed) {
            // Type names compare case-insensitively: "water" and "WATER" at tier 2 both map to
            // "WATER|2", and the first in file order is kept.
            String typeTier = gem.typeName().toUpperCase(Locale.ROOT) + "|" + gem.tier();
            if (!seenTypeTier.add(typeTier)) {
                LOGGER.warn("Dropping duplicate ({}, tier {}) registration for {}",
                        gem.typeName(), gem.tier(), player);
                continue;
            }
            out.add(gem);
        }
        return out;
    }

    private static GemRecord parseEntry(JsonElement element) {
        try {
            JsonObject entry = element.getAsJsonObject();
            // A missing field yields null here, and the entry is skipped through the catch.
            String id = entry.get("id").getAsString();
            String typeName = entry.get("type").getAsString();
            int tier = entry.get("tier").getAsInt();
            // The parsed type is discarded; the record keeps the name as spelled in the file.
            GemType.parse(typeName);
            // Ids must be 1 to 64 characters long.
            if (id.isEmpty() || id.length() > 64 || tier < 1 || tier > 2) {
                throw new IllegalArgumentException("out-of-range id or tier");
            }
            return new GemRecord(id, typeName, tier);
        } catch (Exception e) {
            LOGGER.warn("Skipping malformed gem entry in a player file");
            return null;
        }
    }

    /** Removes a player's in-memory registry and deletes their gems file. */
    public static void clear(UUID player) {
        // Memory is cleared first, so if the delete fails, the file remains and the next load
        // restores it.
        BY_PLAYER.remove(player);
        try {
            Files.deleteIfExists(fileFor(player));
        } catch (IOException e) {
            LOGGER.warn("Failed to delete gems file for {}", player, e);
        }
    }

    /** Saves a player's registry file synchronously. */
    public static void save(UUID player) {
        List<GemRecord> gems = BY_PLAYER.get(player);
        if (gems == null) {
            return;
        }
        StateStorage.saveJson(fileFor(player), registryJson(gems));
    }

    public static void saveAll() {
        // Players with an empty list are written too, as a file with an empty "gems" array.
        for (UUID player : BY_PLAYER.keySet()) {
            save(player);
        }
    }

    private static Path fileFor(UUID player) {
        return StateStorage.playersDir().resolve(player + ".json");
    }
}
