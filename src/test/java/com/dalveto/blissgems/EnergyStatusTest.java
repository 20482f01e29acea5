/*
 * Checks the energy and status commands on one console session: reading and setting energy, the
 * upper bound of 100 enforced by the command's argument parser, the status lines for dormant
 * passives and cooling gems, and the timed regeneration. Each test joins its own player, and the
 * regen test aligns itself on the server tick count, so its result does not depend on how many
 * ticks earlier tests used.
 */
package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 and 8 (/bliss energy, /bliss status) and the energy rules: threshold, clamping, regen. */
class EnergyStatusTest {
    @TempDir
    static Path dir;
    static ConsoleSession session;

    @BeforeAll
    static void start() {
        session = new ConsoleSession(dir);
    }

    @Test
    void energyGetAndSetAnswerAndOutOfRangeIsAParseError() {
        // A player joins at 100/100; the set to 101 is refused by the parser, so the last get
        // still reads 40.
        String out = session.run("join ella op", "/bliss energy get ella", "/bliss energy set ella 40",
                "/bliss energy get ella", "/bliss energy set ella 101", "/bliss energy get ella");
        assertTrue(out.contains("[ella] ella has 100/100 energy."), out);
        assertTrue(out.contains("[ella] Set ella's energy to 40."), out);
        assertTrue(out.contains("[ella] (failure) Integer must not be more than 100, found 101"), out);
        assertTrue(out.strip().endsWith("[ella] ella has 40/100 energy."), out);
    }

    @Test
    void statusShowsDormantMarkBelowThresholdGemCountAndCoolingGems() {
        // Two registered gems and energy 1 leave the passives dormant.
        String out = session.run("join stan op", "/bliss gem gold", "/bliss gem fire", "/bliss energy set stan 1",
                "/bliss status");
        assertTrue(out.contains("[stan] Energy: 1/100 (passives dormant)\n[stan] Registered gems: 2  |  on cooldown: 0"), out);
        // use fires the gold gem in slot 0, given first, so one gem is cooling; at energy 2 the
        // dormant mark is gone, so 2 is the threshold.
        out = session.run("use", "/bliss energy set stan 2", "/bliss status");
        assertTrue(out.contains("[stan overlay] Gold Gem activated."), out);
        assertTrue(out.contains("[stan] Energy: 2/100\n[stan] Registered gems: 2  |  on cooldown: 1"), out);
    }

    @Test
    void regenAddsFiveEvery240TicksOnlyForPlayersWithAGemAndStopsAtMax() {
        session.run("join gabe op", "/bliss gem gold", "join noah", "join maxi op", "/bliss gem gold",
                "/bliss energy set gabe 50", "/bliss energy set noah 50", "/bliss energy set maxi 98");
        // Runs to one tick short of the next multiple of 240: at tick count 500, 500 % 240 = 20,
        // so it runs 219 ticks to 719, and the single tick below crosses 720.
        int now = session.console.host().server.getTickCount();
        session.run("tick " + (240 - now % 240 - 1));
        String before = session.run("/bliss energy get gabe");
        // noah has no gem and stays at 50; maxi at 98 is capped at 100 rather than reaching 103.
        String after = session.run("tick", "/bliss energy get gabe", "/bliss energy get noah", "/bliss energy get maxi");
        assertTrue(before.contains("gabe has 50/100"), before);
        assertTrue(after.contains("gabe has 55/100"), after);
        assertTrue(after.contains("noah has 50/100"), after);
        assertTrue(after.contains("maxi has 100/100"), after);
    }
}
