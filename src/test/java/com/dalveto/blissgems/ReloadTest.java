/*
 * Exercises /bliss reload through one shared console session. Each test writes config.json and
 * messages.json into config/blissgems, reloads, and then reads the effects through the energy,
 * status and gem commands. Because every test shares one server, most tests end with reload(null,
 * null) so that later tests do not see their clamped max or their cooldown overrides. Chat lines
 * carry the player name in brackets, and overlay lines add "overlay".
 */
package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7 (/bliss reload) and the config and messages rules seen through it. */
class ReloadTest {
    @TempDir
    static Path dir;
    static ConsoleSession session;

    @BeforeAll
    static void start() {
        session = new ConsoleSession(dir);
    }

    /** Writes config.json and messages.json (null: the bundled default) and reloads as nick. */
    private static String reload(String config, String messages) throws Exception {
        // A null argument writes the copy bundled on the classpath, so a single test can break one
        // file and keep the other at its defaults.
        write("config.json", config == null ? bundled("/default-config.json") : config);
        write("messages.json", messages == null ? bundled("/default-messages.json") : messages);
        return session.run("/bliss reload");
    }

    private static void write(String file, String text) throws Exception {
        // The target folder is the one the session fills with the bundled files when it starts, as
        // StartTest checks.
        Files.writeString(dir.resolve("config/blissgems/" + file), text);
    }

    private static String bundled(String resource) throws Exception {
        return new String(ReloadTest.class.getResourceAsStream(resource).readAllBytes());
    }

    @Test
    void reloadShowsChangedMessagesAndKeepsValuesWhenConfigIsBroken() throws Exception {
        session.run("join rudi op");
        // Rewrites only the energy.get template, so the new wording proves that the edited
        // messages file was picked up.
        String changed = bundled("/default-messages.json").replace("{player} has {energy}/{max} energy.", "{player}: {energy} of {max}");
        // energyMax 50 caps rudi's default 100 energy, so the reply reads 50 of 50.
        String out = reload("{\"energyMax\": 50}", changed) + session.run("/bliss energy get rudi");
        assertTrue(out.contains("[rudi] Config and messages reloaded.\n[rudi] rudi: 50 of 50"), out);
        // The truncated config cannot be parsed. The max stays 50 from the earlier config, while
        // the energy message shows the bundled wording written in the same call.
        out = reload("{\"energyMax\": ", null) + session.run("/bliss energy get rudi");
        assertTrue(out.contains("[rudi] (failure) Reload failed (config) - previous state kept.\n[rudi] rudi has 50/50 energy."), out);
        reload(null, null);
    }

    @Test
    void reloadFailureNamesTheBrokenFilesAndAMissingConfigIsRecreated() throws Exception {
        session.run("join fritz op");
        assertTrue(reload(null, "[1,").contains("Reload failed (messages) - previous state kept."));
        // When both files are unreadable, the failure message names both of them.
        assertTrue(reload("nope{", "").contains("Reload failed (config and messages) - previous state kept."));
        reload("{\"energyMax\": 30}", null);
        // With config.json gone, reload writes the bundled config again. Energy reads 100/100, and
        // the new file holds energyMax 100.
        Files.delete(dir.resolve("config/blissgems/config.json"));
        String out = session.run("/bliss reload", "/bliss energy get fritz");
        assertTrue(out.contains("Config and messages reloaded.\n[fritz] fritz has 100/100 energy."), out);
        assertTrue(Files.readString(dir.resolve("config/blissgems/config.json")).contains("\"energyMax\": 100"));
    }

    @Test
    void configValuesAreClampedAndTheThresholdIsCappedByTheMax() throws Exception {
        session.run("join clara op");
        // The threshold of 50 is capped by the max of 10, and the Tier 2 cost of 99 is clamped to
        // 5.
        reload("{\"energyMax\": 10, \"energyPassiveThreshold\": 50, \"tier2AbilityEnergyCost\": 99}", null);
        // Setting 80 is capped to the max of 10. At 9, energy falls under the capped threshold of
        // 10, so passives go dormant, while at 10 they stay active.
        String out = session.run("/bliss energy set clara 80", "/bliss status", "/bliss energy set clara 9", "/bliss status");
        assertTrue(out.contains("[clara] Set clara's energy to 10.\n[clara] Energy: 10/10\n"), out);
        assertTrue(out.contains("[clara] Energy: 9/10 (passives dormant)"), out);
        // The Tier 2 cost is clamped to 5: a Tier 2 gem still activates at 5 energy and spends 5.
        out = session.run("/bliss kit", "select 17", "/bliss energy set clara 5", "use", "/bliss energy get clara");
        assertTrue(out.contains("[clara overlay] Gold Gem activated.") && out.contains("[clara] clara has 0/10 energy."), out);
        reload(null, null);
    }

    @Test
    void missingMessageKeysFallBackToTheBundledText() throws Exception {
        session.run("join moe op");
        // energy.get is a valid string, and its unknown token is left as written. status.energy is
        // a number rather than a string, so the bundled status line is used.
        reload(null, "{\"energy.get\": \"{player}={energy} {unknown}\", \"status.energy\": 7}");
        String out = session.run("/bliss energy get moe", "/bliss status");
        assertTrue(out.contains("[moe] moe=100 {unknown}\n[moe] Energy: 100/100\n[moe] Registered gems: 0"), out);
        reload(null, null);
    }

    @Test
    void cooldownOverrideFromConfigAppliesAfterReloadAndExpiresOnItsLastTick() throws Exception {
        session.run("join otto op", "/bliss gem gold");
        // placeholder gets 2 seconds, or 40 ticks. fireball's negative value means no override.
        reload("{\"abilityCooldownSeconds\": {\"placeholder\": 2, \"fireball\": -5}}", null);
        // After a use, 39 ticks are not enough and the use is refused; one more tick, 40 in all,
        // lets it activate.
        String out = session.run("use", "tick 39", "use", "tick", "use");
        assertTrue(out.contains("Gold Gem activated.\nuse: SUCCESS_SERVER\ntick"), out);
        assertTrue(out.contains("[otto overlay] That gem is still recharging.\nuse: FAIL\ntick"), out);
        assertTrue(out.strip().endsWith("[otto overlay] Gold Gem activated.\nuse: SUCCESS_SERVER"), out);
        reload(null, null);
        // With the bundled config back, the use after 40 ticks is followed by a wait of 399 ticks,
        // and the last use is still refused.
        out = session.run("tick 40", "use", "tick 399", "use");
        assertTrue(out.strip().endsWith("[otto overlay] That gem is still recharging.\nuse: FAIL"), out);
    }
}
