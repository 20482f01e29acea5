package com.dalveto.blissgems.ability;

import com.dalveto.blissgems.state.StateStorage;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-player logical keybind layer — a permutation mapping the four inputs
 * ({@link #INPUT_RIGHT}, {@link #INPUT_SNEAK_RIGHT}, {@link #INPUT_F},
 * {@link #INPUT_SNEAK_F}) onto the four technique slots.
 *
 * <p><b>Server-validated only.</b> {@link #apply} rejects anything that is not
 * exactly a permutation of {@code {0,1,2,3}} with a warn and persists accepted
 * bindings to the keybinds directory as {@code <uuid>.json}.
 */
public final class KeybindManager {

    private KeybindManager() { }

    /** Binding input index: right-click (use item). */
    public static final int INPUT_RIGHT = 0;
    /** Binding input index: sneak + right-click (use item). */
    public static final int INPUT_SNEAK_RIGHT = 1;
    /** Binding input index: the F key. */
    public static final int INPUT_F = 2;
    /** Binding input index: sneak + F. */
    public static final int INPUT_SNEAK_F = 3;
    /** Number of rebindable inputs. */
    public static final int INPUT_COUNT = 4;

    private static final Logger LOGGER = LoggerFactory.getLogger("blissgems-keybinds");

    private static final int[] IDENTITY = {0, 1, 2, 3};

    private static final Map<UUID, int[]> BINDINGS = new HashMap<>();

    /** Load the persisted mapping, or the identity default when absent/corrupt. */
    public static void load(UUID uuid) {
        // The file is named by the player's UUID, for example <uuid>.json.
        Path file = StateStorage.keybindsDir().resolve(uuid + ".json");
        String json = StateStorage.readJson(file);
        int[] parsed = json == null ? null : parse(json);
        // Each player gets a copy, so IDENTITY itself is never handed out or mutated.
        BINDINGS.put(uuid, parsed != null ? parsed : IDENTITY.clone());
    }

    /**
     * The resolved slot for a physical input.
     *
     * @param input one of {@link #INPUT_RIGHT} … {@link #INPUT_SNEAK_F}
     */
    public static int slotFor(ServerPlayer player, int input) {
        // There is no bounds check, so an input outside 0..3 throws. For example, with the mapping
        // {2,0,1,3}, INPUT_F resolves to slot 1.
        return bindings(player)[input];
    }

    /** Defensive copy of the player's current mapping. */
    public static int[] snapshot(ServerPlayer player) {
        // This returns a copy, so a caller cannot change the stored mapping.
        return bindings(player).clone();
    }

    /**
     * Validate and store a client-proposed mapping.
     *
     * @return {@code true} on accept; malformed payloads are rejected with a
     *         warn and leave the current bindings untouched
     */
    public static boolean apply(ServerPlayer player, int[] proposed) {
        if (!validPermutation(proposed)) {
            LOGGER.warn("Rejected invalid keybind payload from {}: {}",
                    player.getGameProfile().name(), Arrays.toString(proposed));
            return false;
        }
        // The array is copied after validation, so the caller changing proposed later cannot slip
        // in an invalid mapping.
        BINDINGS.put(player.getUUID(), proposed.clone());
        // The file is written only on accept. Players who never rebind have no file.
        save(player.getUUID());
        return true;
    }

    private static int[] bindings(ServerPlayer player) {
        // An unseen player gets the identity mapping in memory without a file being written.
        return BINDINGS.computeIfAbsent(player.getUUID(), uuid -> IDENTITY.clone());
    }

    private static boolean validPermutation(int[] candidate) {
        if (candidate == null || candidate.length != INPUT_COUNT) return false;
        boolean[] seen = new boolean[INPUT_COUNT];
        for (int slot : candidate) {
            // With length 4, values in 0..3 and no repeats, the array must be a permutation. For
            // example, {0,0,2,3} fails on the second 0.
            if (slot < 0 || slot >= INPUT_COUNT || seen[slot]) return false;
            seen[slot] = true;
        }
        return true;
    }

    private static int[] parse(String json) {
        try {
            // A flat JSON int array, as written by save().
            String trimmed = json.trim();
            // The brackets are optional, so "1,0,2,3" parses too.
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                trimmed = trimmed.substring(1, trimmed.length() - 1);
            }
            // Empty content splits to one empty part. That part fails parseInt, and the caller
            // then falls back to identity.
            String[] parts = trimmed.split(",");
            int[] parsed = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                parsed[i] = Integer.parseInt(parts[i].trim());
            }
            // A wrong length or a duplicate also yields null, which leads to the identity default.
            return validPermutation(parsed) ? parsed : null;
        } catch (NumberFormatException e) {
            LOGGER.warn("Unreadable keybind file {}: {}", json, e.getMessage());
            return null;
        }
    }

    private static void save(UUID uuid) {
        int[] bindings = BINDINGS.getOrDefault(uuid, IDENTITY);
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < bindings.length; i++) {
            if (i > 0) json.append(',');
            json.append(bindings[i]);
        }
        json.append(']');
        StateStorage.saveJson(StateStorage.keybindsDir().resolve(uuid + ".json"), json.toString());
    }
}
