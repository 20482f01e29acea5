/*
 * Tests AbilityTaskScheduler's one-shot and repeating tasks per player, run by server ticks, on a
 * server whose config allows 3 tasks per player and 4 in all. Lambdas bump plain int arrays to
 * count runs, and the session's tick command moves the clock. The tests fix when scheduling
 * returns false, that cancelPlayer or leaving stops a player's tasks, and that tasks added during
 * a pass wait for the next one.
 */
package com.dalveto.blissgems.ability;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalveto.blissgems.ConsoleSession;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scheduler's caps (from config.json), mid-pass cancellation and deferral, run by server ticks. */
class AbilityTaskSchedulerTest {
    @TempDir
    static Path dir;
    static ConsoleSession session;

    @BeforeAll
    static void start() throws Exception {
        // The config is written before the session is created, so the server starts with these
        // caps.
        Files.createDirectories(dir.resolve("config/blissgems"));
        Files.writeString(dir.resolve("config/blissgems/config.json"), "{\"taskPerPlayerCeiling\": 3, \"taskGlobalCeiling\": 4}");
        session = new ConsoleSession(dir);
    }

    private static ServerPlayer join(String name) {
        session.run("join " + name);
        return session.player(name);
    }

    @Test
    void perPlayerAndGlobalCeilingsRefuseTasksUntilTheyHaveRun() {
        ServerPlayer a = join("ann");
        ServerPlayer b = join("ben");
        ServerPlayer c = join("cid");
        int[] runs = new int[1];
        Runnable count = () -> runs[0]++;
        // ann fills her cap of 3, so her fourth task is refused whatever its kind. ben's task is
        // the fourth overall, so cid is refused by the global cap although he has none.
        for (int i = 0; i < 3; i++) assertTrue(AbilityTaskScheduler.oneShot(a, 2, count));
        assertFalse(AbilityTaskScheduler.repeating(a, 1, 1, count));
        assertTrue(AbilityTaskScheduler.oneShot(b, 2, count));
        assertFalse(AbilityTaskScheduler.oneShot(c, 2, count));
        // A delay of 2 runs nothing on the first tick and all 4 tasks on the second.
        session.run("tick");
        assertEquals(0, runs[0]);
        session.run("tick");
        assertEquals(4, runs[0]);
        // Once the tasks have run, their places are free again, and a task with delay 0 runs on
        // the next tick.
        assertTrue(AbilityTaskScheduler.oneShot(c, 0, count));
        session.run("tick");
        assertEquals(5, runs[0]);
    }

    @Test
    void cancellingAnOwnerMidPassStopsItsTasksButNotOthers() {
        ServerPlayer d = join("dan");
        ServerPlayer e = join("eli");
        int[] runs = new int[4];
        AbilityTaskScheduler.repeating(d, 1, 5, () -> runs[0]++);
        AbilityTaskScheduler.oneShot(d, 0, () -> {
            runs[1]++;
            AbilityTaskScheduler.cancelPlayer(d);
        });
        AbilityTaskScheduler.repeating(d, 1, 5, () -> runs[2]++);
        AbilityTaskScheduler.repeating(e, 1, 2, () -> runs[3]++);
        session.run("tick 3");
        // Tasks run in the order they were scheduled. dan's first repeating task runs once before
        // the one-shot cancels dan mid-pass, dan's later task never runs, and eli's task runs
        // twice.
        assertArrayEquals(new int[] {1, 1, 0, 2}, runs);
    }

    @Test
    void tasksScheduledDuringAPassRunFromTheNextPassAndCountTowardTheCaps() {
        ServerPlayer f = join("fay");
        ServerPlayer h = join("hal");
        ServerPlayer i = join("ivo");
        int[] runs = new int[1];
        Runnable count = () -> runs[0]++;
        boolean[] accepted = new boolean[5];
        // The running task still counts toward the caps. For fay that is 1 running plus 2 new
        // tasks, so her third is refused. hal's task brings the total to 4, so ivo's is refused.
        AbilityTaskScheduler.oneShot(f, 0, () -> {
            for (int n = 0; n < 3; n++) accepted[n] = AbilityTaskScheduler.oneShot(f, 0, count);
            accepted[3] = AbilityTaskScheduler.oneShot(h, 0, count);
            accepted[4] = AbilityTaskScheduler.oneShot(i, 0, count);
        });
        session.run("tick");
        assertArrayEquals(new boolean[] {true, true, false, true, false}, accepted);
        // Nothing scheduled during the pass runs in that same pass.
        assertEquals(0, runs[0]);
        session.run("tick");
        assertEquals(3, runs[0]);
    }

    @Test
    void fluxGroundPinsNothingWhenItsPinTaskIsRefused() {
        ServerPlayer p = session.kitAt("pin", 500, "select 13", "spawn zombie pinZ 500 64 5");
        // Three long one-shots fill pin's cap of 3, so the sneak-use cannot schedule its pin task.
        // It reports FAIL and leaves the zombie without Slowness.
        for (int n = 0; n < 3; n++) AbilityTaskScheduler.oneShot(p, 100, () -> { });
        String out = session.run("tick 10", "sneak on", "use", "sneak off", "leave pin", "tick");
        assertTrue(out.contains("use: FAIL"), out);
        assertNull(session.living("pinZ").getEffect(MobEffects.SLOWNESS));
    }

    @Test
    void leavingDropsThePlayersPendingTasksEvenIfTheyRejoin() {
        ServerPlayer g = join("gus");
        int[] runs = new int[1];
        AbilityTaskScheduler.oneShot(g, 1, () -> runs[0]++);
        // The task would fire after 1 tick, but leaving drops it before then, and rejoining does
        // not bring it back.
        session.run("leave gus", "join gus", "tick 3");
        assertEquals(0, runs[0]);
    }
}
