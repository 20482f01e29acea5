/*
 * Puts a player joined with the mod's client through the ability-key screen by clicking at fixed
 * screen coordinates. It checks that a bound key activates while right-click and use-on no longer
 * do, and that an ability key on F stops the swap key from swapping hands. Bindings are read back
 * from the options.txt in the temporary folder, where an unbound key is stored as
 * key.keyboard.unknown.
 */
package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 20 and 21, and the companion rules of jobs 12 and 13: a player with the mod's client. The
 * screen is 427 x 240: the Primary key box is at 300 70, the Quaternary one at 300 160 and
 * "clear all" at 213 210.
 */
class ClientKeysTest {
    @TempDir
    static Path dir;
    static ConsoleSession s;

    @BeforeAll
    static void start() {
        s = new ConsoleSession(dir);
    }

    /**
     * Re-read on every call, so each check sees the file as the last key press or click left it.
     */
    private static String options() throws Exception {
        return Files.readString(dir.resolve("options.txt"));
    }

    @Test
    void aKeyBoundOnTheScreenActivatesWhileRightClickNoLongerDoes() throws Exception {
        // Two gems are given so that slot 1 can try use-on and slot 0 can try a plain use. Both
        // must fail without activating.
        s.run("join cam op client", "tick", "/bliss gem speed", "/bliss gem fire");
        String out = s.run("use", "select 1", "useon 0 63 3", "select 0");
        assertFalse(out.contains("activated"), "with the companion right-click does not activate: " + out);
        assertTrue(out.contains("use: FAIL") && out.contains("useon: FAIL"), out);

        out = s.run("key EQUAL", "tick", "screen " + dir.resolve("a.png"));
        assertTrue(out.contains("Current gem: Speed"), out);
        assertTrue(out.contains("Sloth's Sedative"), out);

        // Clicking the Primary box arms it, so the next key, R, becomes its binding.
        out = s.run("click 300 70", "key R", "screen " + dir.resolve("b.png"));
        assertTrue(out.contains("Primary bound."), out);
        assertTrue(options().contains("key_key.blissgems.ability.primary:key.keyboard.r"), options());

        // ESC closes the screen, and a later R press fires the held Speed gem's primary slot.
        out = s.run("key ESCAPE", "tick", "key R", "tick");
        assertTrue(out.contains("[cam overlay] Speed Gem activated."), out);
    }

    @Test
    void escCancelsMouseButtonsBindAndClearAllUnbinds() throws Exception {
        s.run("join kai op client", "tick", "/bliss gem gold");
        ServerPlayer kai = s.player("kai");
        String out = s.run("/bliss keys", "tick", "screen " + dir.resolve("c.png"));
        assertFalse(out.contains("error"), out);
        assertTrue(out.contains("Current gem: Gold"), out);
        assertTrue(out.contains("Sundering Beam") && out.contains("No ability on held tier"), out);

        out = s.run("click 300 160", "key ESCAPE", "screen " + dir.resolve("d.png"));
        assertTrue(out.contains("Binding cancelled."), out);
        // The third number picks a mouse button. Binding that button must not leave the quaternary
        // entry at key.keyboard.unknown.
        out = s.run("click 300 160", "click 10 10 3", "screen " + dir.resolve("e.png"));
        assertTrue(out.contains("Quaternary bound."), out);
        assertFalse(options().contains("quaternary:key.keyboard.unknown"), options());

        // An ability key on F: the client says so, and the server leaves the F packet alone.
        s.run("click 300 70", "key F", "key ESCAPE", "swap");
        // The Primary box now holds F, so the swap press must leave the offhand empty even though
        // ESC closed the screen.
        assertTrue(kai.getOffhandItem().isEmpty(), "no swap while an ability key is on F");

        // 213 210 is the clear-all button. Afterwards the quaternary entry reads unknown again and
        // F goes back to swapping hands.
        out = s.run("/bliss keys", "tick", "click 213 210", "screen " + dir.resolve("f.png"));
        assertTrue(out.contains("All ability keys cleared."), out);
        assertTrue(options().contains("key_key.blissgems.ability.quaternary:key.keyboard.unknown"), options());
        s.run("key ESCAPE", "swap");
        assertFalse(kai.getOffhandItem().isEmpty(), "F swaps hands again");
    }
}
