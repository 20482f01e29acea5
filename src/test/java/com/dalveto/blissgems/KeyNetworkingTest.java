/*
 * Checks the key packets a client sends and the stored binding files: a state request that fills
 * the keys screen, a binding permutation saved or rejected, and triggers that run an ability.
 * keybinds builds a player's binding file path from the UUID of the offline name, so a test can
 * read a file after saving or write one before the player joins.
 */
package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19 (key payloads on a dedicated server) and the key binding rules of KeybindManager. */
class KeyNetworkingTest {
    @TempDir
    static Path dir;
    static ConsoleSession session;

    @BeforeAll
    static void start() {
        session = new ConsoleSession(dir);
    }

    private static Path keybinds(String name) {
        return dir.resolve("blissgems/keybinds/"
                + UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)) + ".json");
    }

    @Test
    void stateRequestIsAnsweredWithTheHeldGem() {
        String png = dir.resolve("keys.png").toString();
        // The keys screen opens while holding empty slot 5; the fire gem comes after, so only a
        // state request brings it onto the screen.
        session.run("join cleo op client", "select 5", "/bliss keys", "/bliss gem fire", "select 0");
        String before = session.run("screen " + png);
        // The screen is rendered to a PNG path before and after "packet request"; only after it
        // does the screen show Fire and its Fireball ability.
        String after = session.run("packet request", "screen " + png);
        assertFalse(before.contains("Current gem"), before);
        assertTrue(after.contains("Current gem: Fire"), after);
        assertTrue(after.contains("Fireball"), after);
    }

    @Test
    void bindingPermutationIsSavedOrRejectedAndTriggersRunOnlySlots0To3() throws Exception {
        // [1,0,2,3] is a permutation and is saved; [0,0,2,3] repeats slot 0 and is rejected,
        // leaving the saved file as it was.
        String out = session.run("join kai op", "/bliss gem gold", "packet apply 1 0 2 3", "packet apply 0 0 2 3");
        assertTrue(out.contains("[kai overlay] Key bindings saved (press = to review).\n"
                + "[kai overlay] That binding was rejected - it must be a one-to-one slot assignment."), out);
        assertEquals("[1,0,2,3]", Files.readString(keybinds("kai")));
        // With slots 0 and 1 swapped, plain use reaches slot 1, not available yet, and sneak + use
        // reaches slot 0, which activates Gold.
        out = session.run("use", "sneak on", "use");
        assertTrue(out.contains("[kai overlay] That ability slot is not available yet.\nuse: FAIL\n"
                + "[kai overlay] Gold Gem activated."), out);

        // Trigger 7 is outside 0 to 3 and runs nothing: no overlay line, and the one cooldown is
        // Gold's; trigger 0 then fires the held Fire gem.
        out = session.run("/bliss gem fire", "select 1", "tick 10", "packet trigger 7", "/bliss status");
        assertFalse(out.contains("overlay"), out);
        assertTrue(out.contains("on cooldown: 1"), out);
        assertTrue(session.run("packet trigger 0").contains("[kai overlay] Fire Gem activated."));
    }

    @Test
    void bindingFilesAreReadOnJoinAndBadOnesFallBackToIdentity() throws Exception {
        Files.createDirectories(keybinds("hal").getParent());
        // hal's file lacks brackets yet loads as [1,0,2,3]; dup's repeated slot and txt's letters
        // fall back to identity order, so plain use activates Gold.
        Files.writeString(keybinds("hal"), "1,0,2,3");
        Files.writeString(keybinds("dup"), "[1,1,2,3]");
        Files.writeString(keybinds("txt"), "[a,b]");
        String out = session.run("join hal op", "/bliss gem gold", "use", "sneak on", "use");
        assertTrue(out.contains("not available yet.\nuse: FAIL\n[hal overlay] Gold Gem activated."), out);
        for (String name : new String[] {"dup", "txt"}) {
            out = session.run("join " + name + " op", "/bliss gem gold", "use");
            assertTrue(out.contains("[" + name + " overlay] Gold Gem activated."), out);
        }
    }
}
