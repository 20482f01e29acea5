/*
 * Checks ParticleBudget.allowance as plain arithmetic, then checks the caps read from config.json
 * in a live server, reading emitted counts from show output.
 */
package com.dalveto.blissgems.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalveto.blissgems.ConsoleSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Particle budgets: the allowance rule and the caps from config.json in a running server. */
class ParticleBudgetTest {
    @TempDir
    static Path dir;

    @Test
    void allowanceIsTrimmedByTheGlobalRestAndTheSessionRest() {
        // The result is the least of the request, the session rest and what the global cap leaves.
        // For example, 30 asked, 50 left for the session and 90 of 100 used gives 10. Usage over
        // the cap, or a request of 0, gives 0.
        assertEquals(10, ParticleBudget.allowance(30, 50, 90, 100));
        assertEquals(5, ParticleBudget.allowance(30, 5, 0, 100));
        assertEquals(0, ParticleBudget.allowance(30, 50, 120, 100));
        assertEquals(0, ParticleBudget.allowance(0, 50, 0, 100));
    }

    @Test
    void perAbilityAndPerTickCapsFromConfigTrimEmissions() throws Exception {
        Files.createDirectories(dir.resolve("config/blissgems"));
        Files.writeString(dir.resolve("config/blissgems/config.json"),
                "{\"particleGlobalPerTickCap\": 15, \"particlePerAbilityCap\": 10}");
        ConsoleSession session = new ConsoleSession(dir);
        session.run("join pa op", "/bliss gem gold", "join pb op", "/bliss gem gold", "join pc op", "/bliss gem gold");
        // The placeholder ability asks for 12 particles each time.
        assertEquals(10, particles(session.run("as pa", "use", "show")));
        assertEquals(15, particles(session.run("as pb", "use", "show")));
        assertEquals(25, particles(session.run("tick", "as pc", "use", "show")));
    }

    private static int particles(String show) {
        // Takes the first "particles: N" in the output.
        Matcher m = Pattern.compile("particles: (\\d+)").matcher(show);
        m.find();
        return Integer.parseInt(m.group(1));
    }
}
