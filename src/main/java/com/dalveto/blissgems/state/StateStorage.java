/*
 * Gives each kind of per-player state its own folder under the game directory and reads or writes
 * whole UTF-8 text files there. The folder getters only build paths and create nothing. saveJson
 * creates the parent folders on every write. readJson returns null for a missing path, a directory
 * or a read failure alike, so callers must treat null as "no saved state". An IOException never
 * reaches the caller of either method; it is logged as a warning instead.
 */
package com.dalveto.blissgems.state;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where the per-player state files live: one folder per kind under the game directory's
 * {@code blissgems} folder.
 */
public final class StateStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("blissgems-storage");

    private StateStorage() {}

    /**
     * Resolved on every call rather than cached, so each path follows the game directory the
     * loader reports at that moment.
     */
    private static Path root() {
        return FabricLoader.getInstance().getGameDir().resolve("blissgems");
    }

    public static Path playersDir() {
        return root().resolve("players");
    }

    public static Path energyDir() {
        return root().resolve("energy");
    }

    public static Path soulsDir() {
        return root().resolve("souls");
    }

    public static Path cooldownsDir() {
        return root().resolve("cooldowns");
    }

    public static Path keybindsDir() {
        return root().resolve("keybinds");
    }

    public static Path wealthDir() {
        return root().resolve("wealth");
    }

    /** The file's text, or null when it is absent or unreadable. */
    public static String readJson(Path file) {
        // isRegularFile also turns away a directory at this path, which readString would otherwise
        // fail on.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Could not read {}", file, e);
            return null;
        }
    }

    /** Writes the file, creating its folders first. */
    public static void saveJson(Path file, String json) {
        try {
            Files.createDirectories(file.getParent());
            // With no open options, writeString creates the file or truncates it, so the whole
            // earlier contents are replaced.
            Files.writeString(file, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Could not write {}", file, e);
        }
    }
}
