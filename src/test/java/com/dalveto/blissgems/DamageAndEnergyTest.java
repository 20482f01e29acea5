/*
 * Runs damage and energy scenarios on one console session, each test at its own x (0, 100, 200,
 * 300, 400) and with its own player names so entities from one test stay clear of the others.
 * Results are read straight from the live entities: health, position, particles in the level, and
 * EnergyManager's energy. The session is built once from the class's temporary folder before any
 * test, so whatever the mod keeps between calls is shared by every test in the class.
 */
package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalveto.blissgems.energy.EnergyManager;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16 (damage interceptions and projectile impacts) and job 17 (energy). */
class DamageAndEnergyTest {
    @TempDir
    static Path dir;
    static ConsoleSession s;

    @BeforeAll
    static void start() {
        s = new ConsoleSession(dir);
    }

    @Test
    void astraPhaseCancelsSomeHitsAtMostOncePerSecond() {
        s.kitAt("pha", 0);
        s.run("offhand 14");
        int cancelled = 0;
        String out = "";
        // Forty hits 25 ticks apart: a phase that always fires or never fires both fail the bound
        // below.
        for (int i = 0; i < 40; i++) {
            String hit = s.run("hurt pha 0.25");
            if (hit.contains("(cancelled)")) {
                cancelled++;
                // A second hit in the same tick as a cancelled one; any cancellation here would
                // break the once-per-second limit, so all these outputs are gathered.
                out += s.run("hurt pha 0.25");
            }
            // 25 ticks is past one second (20 ticks), so each loop starts with the phase available
            // again.
            s.run("tick 25");
        }
        assertTrue(cancelled > 0 && cancelled < 40, "phased " + cancelled + " of 40");
        assertFalse(out.contains("(cancelled)"), "a phase is not followed by another within the second");
    }

    @Test
    void fluxArrowsShockOncePerFiveSeconds() {
        s.kitAt("arc", 100);
        // The first 100 ticks let the five-second shock window lapse, so the first arrow can
        // shock.
        s.run("offhand 12", "tick 100");
        s.run("spawn zombie a1 100 64 2", "spawn zombie a2 100 64 4", "spawn zombie a3 100 64 6");
        s.run("shoot a1", "shoot a2");
        // From 20 health, the arrow's 6 and the shock's 4 leave 10; a2, hit within 100 ticks,
        // loses only the arrow's 6.
        assertEquals(10.0F, s.living("a1").getHealth(), "arrow 6 + shock 4");
        assertEquals(14.0F, s.living("a2").getHealth(), "no second shock within 100 ticks");
        // Another 100 ticks reopen the window, so a3 ends like a1 at 10.
        s.run("tick 100", "shoot a3");
        assertEquals(10.0F, s.living("a3").getHealth());
    }

    @Test
    void damageBreaksAGoldCharge() {
        s.kitAt("gld", 200);
        s.run("spawn zombie gz 200 64 5", "select 16");
        // The hit lands 10 ticks into the charge; the next 60 ticks outlast the charge, proving
        // the beam never fires and the zombie keeps 20.
        String out = s.run("swap", "tick 10", "hurt gld 1");
        assertTrue(out.contains("[gld] Your charge was broken."), out);
        out = s.run("tick 60");
        assertFalse(out.contains("Gold Gem activated."), out);
        assertEquals(20.0F, s.living("gz").getHealth());
    }

    @Test
    void aFireballEndsOnABlockAndABlinkOnAnEntity() {
        s.kitAt("imp", 300);
        // The stone at z 3 sits at eye height between the player and the zombie at z 6, so the
        // fireball flying along +Z meets it first.
        s.run("spawn zombie iz 300 64 6", "block 300 65 3 stone", "select 2", "use", "tick 5");
        ServerPlayer imp = s.player("imp");
        assertEquals(20.0F, s.living("iz").getHealth(), "the wall took the fireball");
        // Searches a box 100 blocks wide around x 300 for any LargeFireball still in the level.
        assertTrue(imp.level().getEntities(null, new AABB(250, 0, -50, 350, 128, 50),
                e -> e instanceof LargeFireball).isEmpty(), "and it is gone");
        assertTrue(imp.level().particleCounts.containsKey("small_flame"), "in a burst of flame");

        // Blink at the zombie behind: the caster lands on it and the zombie takes no fireball hit.
        s.run("spawn zombie bz 300 64 -8", "look 180 0", "select 15", "tick 10", "sneak on", "use", "sneak off", "tick 3");
        assertEquals(-8.0, imp.getZ(), 1e-6);
        assertEquals(20.0F, s.living("bz").getHealth());
        assertEquals(20.0F, imp.getHealth());
    }

    @Test
    void energyFromKillsDeathsAndTime() {
        s.kitAt("nrg", 400);
        // idle is a second op with no gem; both start at 50 so each change is easy to count, and
        // "as nrg" switches the acting player back first.
        s.run("join idle op", "tp 410 64 0", "/bliss energy set idle 50", "as nrg", "/bliss energy set nrg 50",
                "spawn zombie ez 400 64 3", "kill ez by nrg");
        ServerPlayer nrg = s.player("nrg");
        assertEquals(51, EnergyManager.energy(nrg), "a kill gives 1");
        s.run("kill nrg");
        assertEquals(50, EnergyManager.energy(nrg), "a death takes 1");

        // Any run of 240 ticks crosses exactly one multiple of 240, so nrg gains one +5 step
        // whatever the current tick.
        s.run("tick 240");
        assertEquals(55, EnergyManager.energy(nrg), "+5 every 240 ticks");
        assertEquals(50, EnergyManager.energy(s.player("idle")), "not without a gem");
    }
}
