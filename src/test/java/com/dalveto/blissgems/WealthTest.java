/*
 * Drives the Tier 2 Wealth gem through one shared console session. Each test places a fresh op
 * with the kit at its own x coordinate (0, 100, 200, 300), so mobs and blocks from one test stay
 * out of another. Abilities are reached through use, sneak plus use, swap and sneak plus swap,
 * with tick commands in between to get past the rate limit and cooldowns. Results are read
 * straight from server objects such as mob health, effect durations and item damage.
 */
package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9 and 14 for the Wealth gem: its abilities, Amplify, Pockets and Auto-Smelt. */
class WealthTest {
    @TempDir
    static Path dir;
    static ConsoleSession s;

    @BeforeAll
    static void start() {
        s = new ConsoleSession(dir);
    }

    /** A fresh op with the kit at x, looking along +Z and holding the Tier 2 Wealth gem (slot 9). */
    private static ServerPlayer kitAt(String name, int x) {
        // The extra "select 9" makes the player hold kit slot 9 after setup.
        return s.kitAt(name, x, "select 9");
    }

    @Test
    void abilitiesBySlot() {
        ServerPlayer caster = kitAt("midas", 0);
        s.run("spawn zombie midasZ 0 64 5");
        LivingEntity zombie = s.living("midasZ");
        assertTrue(s.run("use").contains("Wealth Gem activated."));
        // A zombie starts at 20 health, so 16 means Midas Gaze dealt 4 damage.
        assertEquals(16.0F, zombie.getHealth(), "Midas Gaze bruises");
        assertNotNull(zombie.getEffect(MobEffects.SLOWNESS), "and slows");

        // tick 10 clears the rate limit before the sneak-use, and the 100 ticks afterwards let
        // Golden Hour gather experience.
        s.run("tick 10", "sneak on", "use", "sneak off", "tick 100");
        assertNotNull(caster.getEffect(MobEffects.LUCK), "Golden Hour: Luck");
        assertTrue(caster.totalExperience > 0, "and experience gathers");

        s.run("tick 10", "swap");
        // 2400 ticks at 20 ticks per second is 2 minutes.
        assertEquals(2400, caster.getEffect(MobEffects.HASTE).getDuration(), "Rich Rush: Haste for 2 minutes");

        // victim stands at z 8 in front of the caster. "as midas" switches back to the caster, and
        // killing the zombie at z 5 leaves victim as the first thing in the line of sight.
        s.run("join victim", "tp 0 64 8", "as midas", "kill midasZ", "tick 10", "sneak on");
        assertTrue(s.run("swap").contains("[victim] You have been afflicted with Unfortunate!"));
        assertNotNull(s.player("victim").getEffect(MobEffects.UNLUCK));
        // Looking straight up aims at nobody, and the 600 ticks let the sneak-swap recharge first.
        s.run("look 0 -90", "tick 600");
        assertTrue(s.run("swap").contains("Durability Chip ON"), "nobody aimed at: the chip toggles");
        // With the chip on, each melee hit wears the main-hand tool once more.
        s.run("offhand 9", "give diamond_pickaxe", "select 9", "spawn cow chipCow 0 64 2", "attack chipCow");
        // The pickaxe starts undamaged, so a damage value of 1 after one hit shows the extra wear.
        assertEquals(1, caster.getMainHandItem().getDamageValue());
    }

    @Test
    void amplifyRaisesEveryEffectOnceThenRecharges() {
        ServerPlayer player = kitAt("amp", 100);
        assertTrue(s.run("/bliss amplify").contains("No amplifyable effects are active."));
        // Moving slot 0 to the offhand and waiting 20 ticks gives Strength at amplifier 0, which
        // is the one effect Amplify raises.
        s.run("offhand 0", "tick 20");
        assertEquals(0, player.getEffect(MobEffects.STRENGTH).getAmplifier());
        assertTrue(s.run("/bliss amplify").contains("Amplified 1 active effect(s) by one level."));
        assertEquals(1, player.getEffect(MobEffects.STRENGTH).getAmplifier());
        // A second Amplify right after the first is refused.
        assertTrue(s.run("/bliss amplify").contains("Amplification is still recharging."));
    }

    @Test
    void pocketsKeepItemsAcrossRejoinAndRestart() {
        kitAt("pock", 200);
        assertTrue(s.run("/bliss pockets").contains("pock opened Pockets"));
        // put 1 stores the item from slot 1 in Pockets before the leave and rejoin.
        s.run("put 1", "leave pock", "join pock op", "select 9", "/bliss pockets");
        assertTrue(s.run("show").contains("\"Strength Gem — Tier 2\""), "the gem is back in Pockets");
        // Saving writes Pockets to disk before runProcess starts a second server on the same
        // folder.
        s.run("save");

        // In the restarted server the stored gem is taken back out and activated with sneak plus
        // use.
        String out = ConsoleSession.runProcess(dir, "join pock op", "select 9", "/bliss pockets", "take 0", "select 1",
                "sneak on", "use", "stop");
        assertTrue(out.contains("Strength Gem activated."), "the gem taken out after a restart is still registered: " + out);

        // Slot 0 is not the Tier 2 Wealth gem, so opening Pockets is refused.
        s.run("select 0");
        assertTrue(s.run("/bliss pockets").contains("You must hold a registered Tier 2 Wealth gem."));
    }

    @Test
    void autoSmeltTurnsOreDropsIntoIngots() {
        ServerPlayer player = kitAt("smelt", 300);
        assertTrue(s.run("/bliss autosmelt").contains("Auto-Smelt ON"));
        // Moving the gem to the offhand frees slot 9, and the smelted drop from the broken ore
        // lands there.
        s.run("offhand 9", "block 300 64 3 iron_ore", "break 300 64 3");
        assertEquals(Items.IRON_INGOT, player.getInventory().getItem(9).getItem());
        // Swapping the gem back to the main hand lets autosmelt be toggled off.
        s.run("offhand 9");
        assertTrue(s.run("/bliss autosmelt").contains("Auto-Smelt OFF."));
    }
}
