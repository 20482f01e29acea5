/*
 * Checks that a new console session on an empty folder writes the bundled config.json and
 * messages.json under config/blissgems, and that /bliss gem is registered and gives alice a Tier 1
 * Fire Gem whose item name appears in show output.
 */
package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    static Path dir;

    @Test
    void startWritesBundledConfigAndMessagesAndRegistersCommands() throws Exception {
        ConsoleSession session = new ConsoleSession(dir);
        assertTrue(Files.readString(dir.resolve("config/blissgems/config.json")).contains("\"energyMax\""));
        assertTrue(Files.readString(dir.resolve("config/blissgems/messages.json")).contains("\"activation.success\""));
        String out = session.run("join alice op", "/bliss gem fire", "show");
        assertTrue(out.contains("Registered and gave Fire Gem tier 1 to alice"), out);
        assertTrue(out.contains("\"Fire Gem — Tier 1\""), out);
    }
}
