/*
 * Checks commands gated on a held registered gem: souls and release on Astra, autosmelt on tier 2
 * Wealth. The souls test writes a souls file before the player joins, under the UUID derived from
 * the offline name, so a count of 2 is loaded rather than earned.
 */
package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10 (/bliss souls, /bliss release) and the held-gem gate of the holder commands. */
class HolderCommandsTest {
    @TempDir
    static Path dir;
    static ConsoleSession session;

    @BeforeAll
    static void start() {
        session = new ConsoleSession(dir);
    }

    @Test
    void soulsAndReleaseNeedAHeldRegisteredAstraGem() throws Exception {
        // A name-based UUID of "OfflinePlayer:" plus the name, the id the file lookup uses for
        // sol.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:sol".getBytes(StandardCharsets.UTF_8));
        Path souls = dir.resolve("blissgems/souls/" + id + ".json");
        Files.createDirectories(souls.getParent());
        Files.writeString(souls, "{\"souls\": 2}");
        String out = session.run("join sol op", "/bliss souls");
        assertTrue(out.contains("[sol] (failure) You must hold a registered Astra gem."), out);

        out = session.run("/bliss gem astra", "/bliss souls", "/bliss release", "/bliss souls");
        // Release sets the count to 0 and writes it back; the cap of 2 is unchanged.
        assertTrue(out.contains("[sol] Captured souls: 2/2.\n[sol] All captured souls released.\n[sol] Captured souls: 0/2."), out);
        assertTrue(Files.readString(souls).contains("\"souls\": 0"));

        // Clear unregisters the gem, so holding it no longer passes the gate.
        out = session.run("/bliss clear", "/bliss release");
        assertTrue(out.contains("[sol] (failure) You must hold a registered Astra gem."), out);
    }

    @Test
    void tier2WealthInTheOffhandCountsBehindATier1InTheMainHand() {
        // By the kit layout ordinal * 2 + tier - 1, slots 8 and 9 are tier 1 and tier 2 of one
        // type; tier 1 in hand fails, and adding tier 2 to the offhand passes.
        String out = session.run("join walt op", "/bliss kit", "select 8", "/bliss autosmelt");
        assertTrue(out.contains("[walt] (failure) You must hold a registered Tier 2 Wealth gem."), out);
        out = session.run("offhand 9", "/bliss autosmelt");
        assertFalse(out.contains("You must hold a registered Tier 2 Wealth gem."), out);
    }
}
