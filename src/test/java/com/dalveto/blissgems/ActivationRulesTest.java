/*
 * Drives one scripted console session, built once over a class-wide temporary folder, and checks
 * which refusal each gem use reports when several rules fail together. A change in the order of
 * the checks therefore shows up as a different first message. Each test joins a differently named
 * player, so the shared session can run them in any order.
 */
package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** The order of the activation refusals (AbilityContext.validate and the checks before it). */
class ActivationRulesTest {
    @TempDir
    static Path dir;
    static ConsoleSession session;

    @BeforeAll
    static void start() {
        session = new ConsoleSession(dir);
    }

    @Test
    void unregisteredThenDuplicateCopyThenForgedBeforeCooldown() {
        String out = session.run("join ida op", "/bliss gem gold", "/bliss clear", "/bliss gem gold", "use");
        assertTrue(out.contains("[ida overlay] This gem is not registered to you."), out);

        Inventory inv = session.player("ida").getInventory();
        ItemStack gem = inv.getItem(1);
        String id = GemItems.gemId(gem);
        // A tier 2 item forged onto the registered tier 1 id, next to the real gem: the copy wins.
        inv.setItem(2, GemItems.create(GemType.GOLD, 2, id));
        // Slot 2 holds the forged copy and slot 1 the real gem. Both selections are refused as
        // duplicates, so the duplicate check runs before the gem's own data is compared.
        out = session.run("select 2", "use");
        assertTrue(out.contains("[ida overlay] Duplicate gem copy detected"), out);

        out = session.run("select 1", "use");
        assertTrue(out.contains("[ida overlay] Duplicate gem copy detected"), out);
        inv.setItem(2, ItemStack.EMPTY);
        out = session.run("use");
        assertTrue(out.contains("[ida overlay] Gold Gem activated."), out);
        // Once the copy is gone, a tier 2 item under the same id fails only the data check. tick
        // 10 comes first so that the rate limit from the last success cannot answer instead.
        inv.setItem(1, GemItems.create(GemType.GOLD, 2, id));
        out = session.run("tick 10", "use");
        assertTrue(out.contains("[ida overlay] Gem data does not match the server record."), out);
    }

    @Test
    void cooldownBeforeEnergyAndEnergyBeforeRateLimitWhileTier1CostsNothing() {
        String out = session.run("join eve op", "/bliss kit", "select 17", "use", "/bliss energy set eve 0", "use");
        assertTrue(out.contains("[eve overlay] Gold Gem activated."), out);
        // Slot 17 was just used, so with energy at 0 the last line must still be the recharge
        // refusal. That shows cooldown is checked before energy.
        assertTrue(out.strip().endsWith("[eve overlay] That gem is still recharging.\nuse: FAIL"), out);
        out = session.run("select 1", "use");
        assertTrue(out.contains("[eve overlay] Not enough energy for this gem."), out);
        // Energy is still 0, yet slot 16 ends in a success, so its tier 1 gem skips the energy
        // check. Its first use, with no ticks since the last activation, meets the rate limit.
        out = session.run("select 16", "use", "tick 10", "use");
        assertTrue(out.contains("[eve overlay] Too fast — wait a moment between gem uses."), out);
        assertTrue(out.strip().endsWith("[eve overlay] Gold Gem activated.\nuse: SUCCESS_SERVER"), out);
    }

    @Test
    void rateLimitLeftAtLeaveIsReArmedOnRejoin() {
        // The use before leaving arms the rate limit, and no ticks pass between it and the rejoin.
        session.run("join remy op", "/bliss gem gold", "use", "leave remy", "join remy op", "/bliss clear", "/bliss gem gold", "select 1");
        String out = session.run("use", "tick 9", "use");
        // Nine ticks after the first refused use the limit still holds, and one more tick clears
        // it, so the re-armed limit lasts ten ticks here.
        assertTrue(out.contains("[remy overlay] Too fast — wait a moment between gem uses.\nuse: FAIL\ntick"), out);
        assertTrue(out.strip().endsWith("[remy overlay] Too fast — wait a moment between gem uses.\nuse: FAIL"), out);
        out = session.run("tick", "use");
        assertTrue(out.contains("[remy overlay] Gold Gem activated."), out);
    }
}
