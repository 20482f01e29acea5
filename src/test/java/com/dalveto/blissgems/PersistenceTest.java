/*
 * Checks what the mod keeps when a player leaves and rejoins and when the whole server restarts,
 * by reading command output and the JSON files written under blissgems. Tests that need a restart
 * call ConsoleSession.runProcess on their own temporary game folder, so two calls on one folder
 * act as two server lifetimes. The save test instead uses the shared session built once in start.
 * Player files are found by the name-derived UUID that uuid builds.
 */
package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: state survives leave/rejoin and restarts, cooldown files do not, and save writes state. */
class PersistenceTest {
    @TempDir
    static Path dir;
    /**
     * Shared by the whole class, but only saveWritesGemsAndEnergyBack uses it; the other tests
     * start their own processes.
     */
    static ConsoleSession session;

    @BeforeAll
    static void start() {
        session = new ConsoleSession(dir);
    }

    /**
     * Builds a name-based (version 3) UUID from "OfflinePlayer:" plus the name in UTF-8; the
     * per-player JSON files below are named after it.
     */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void gemsEnergySoulsAndKeyBindingsSurviveRejoinAndRestart(@TempDir Path game) {
        // First lifetime: the astra gem is moved to the offhand, a cow is hit while sneaking to
        // capture a soul, energy is set and a key binding is sent, and then the player leaves and
        // rejoins before status is read.
        String first = ConsoleSession.runProcess(game, "join pia op", "/bliss gem astra", "offhand 0",
                "spawn cow c1 1 64 0", "sneak on", "attack c1", "/bliss energy set pia 37", "packet apply 1 0 2 3",
                "leave pia", "join pia op", "/bliss status");
        assertTrue(first.contains("[pia] Soul captured (1/2)."), first);
        assertTrue(first.contains("[pia] Energy: 37/100\n[pia] Registered gems: 1"), first);

        // Second run on the same folder is a restart. The souls and binding are checked after
        // /bliss clear and newly granted gems, so they must outlive the items.
        String second = ConsoleSession.runProcess(game, "join pia op", "/bliss status", "/bliss clear",
                "/bliss gem astra", "/bliss gem gold", "offhand 0", "select 1", "/bliss souls", "sneak on", "use");
        assertTrue(second.contains("[pia] Energy: 37/100\n[pia] Registered gems: 1"), second);
        assertTrue(second.contains("[pia] Captured souls: 1/2."), second);
        // Binding [1,0,2,3]: sneak + right-click (input 1) runs slot 0.
        assertTrue(second.contains("[pia overlay] Gold Gem activated."), second);
    }

    @Test
    void cooldownsComeBackOnRejoinButTheirFilesAreClearedOnStopAndStart(@TempDir Path game) throws Exception {
        Path cooldowns = game.resolve("blissgems/cooldowns");
        String out = ConsoleSession.runProcess(game, "join cole op", "/bliss gem gold", "use", "leave cole",
                "join cole op", "/bliss status", "leave cole");
        // After the rejoin, status reports the gold gem on cooldown, yet the cooldown folder is
        // empty once the process has ended.
        assertTrue(out.contains("on cooldown: 1"), out);
        try (var files = Files.list(cooldowns)) {
            assertEquals(0, files.count());
        }

        // Pulls the gem's "id" from the player's gems file so a hand-written cooldown entry can be
        // keyed by that id and the ability name placeholder.
        Matcher id = Pattern.compile("\"id\": \"([^\"]+)\"").matcher(Files.readString(game.resolve("blissgems/players/" + uuid("cole") + ".json")));
        assertTrue(id.find());
        // The entry expires 600,000 ms (ten minutes) from now, so it would still be live on the
        // next start. Status then reports 0 on cooldown, which shows that a file left in the
        // folder is not restored.
        Files.writeString(cooldowns.resolve(uuid("cole") + ".json"), "{\"entries\": {\"" + id.group(1) + "/placeholder\": "
                + (System.currentTimeMillis() + 600_000) + "}}");
        out = ConsoleSession.runProcess(game, "join cole op", "/bliss status");
        assertTrue(out.contains("Registered gems: 1  |  on cooldown: 0"), out);
    }

    @Test
    void cooldownFilesOfPlayersOnlineAtStopAreCleared(@TempDir Path game) throws Exception {
        // olga is still online at "stop", so this covers clearing on shutdown rather than on
        // leave.
        ConsoleSession.runProcess(game, "join olga op", "/bliss gem gold", "use", "stop");
        try (var files = Files.list(game.resolve("blissgems/cooldowns"))) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void saveWritesGemsAndEnergyBack() throws Exception {
        session.run("join sven op", "/bliss gem gold", "/bliss energy set sven 20");
        Path gems = dir.resolve("blissgems/players/" + uuid("sven") + ".json");
        Path energy = dir.resolve("blissgems/energy/" + uuid("sven") + ".json");
        // Both files already exist from the commands above; deleting them means only save can
        // bring them back.
        Files.delete(gems);
        Files.delete(energy);
        // The save command's whole reply is "saved".
        assertEquals("saved", session.run("save").strip());
        assertTrue(Files.readString(gems).contains("\"gold\""));
        assertTrue(Files.readString(energy).contains("\"energy\": 20"));
    }
}
