/*
 * Fires gem abilities through each input in turn: right-click, sneak plus right-click, use on a
 * block, and the swap key with and without sneak. After each one it checks the overlay message,
 * the effect on a zombie and the energy left. Every test kits a different player at its own x
 * offset, from 0 to 500, which matches the x of the zombie or block that test places. The tests
 * also pin the order of the refusals and when the swap key falls back to swapping hands.
 */
package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalveto.blissgems.energy.EnergyManager;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12 and 13: activation by right-click, sneak + right-click, use on a block, F and sneak + F. */
class ActivationTest {
    @TempDir
    static Path dir;
    static ConsoleSession s;

    @BeforeAll
    static void start() {
        s = new ConsoleSession(dir);
    }

    @Test
    void rightClickAndSneakRightClickRunTheBoundSlotAndCommitCooldownAndCost() {
        // From the assertions, slot 0 holds a tier 1 Strength gem, slot 1 holds a tier 2 one, and
        // energy starts at 100.
        s.kitAt("ann", 0);
        s.run("spawn zombie za 0 64 5", "select 1");
        LivingEntity zombie = s.living("za");
        ServerPlayer ann = s.player("ann");

        String out = s.run("use");
        assertTrue(out.contains("[ann overlay] Strength Gem activated."), out);
        // A zombie has 20 health, so a reading of 15 means bloodthorns dealt 5.
        assertEquals(15.0F, zombie.getHealth(), "bloodthorns (slot 0) hit the zombie");
        assertEquals(99, EnergyManager.energy(ann), "tier 2 costs one energy");

        // tick 10 lets the rate limit lapse, so the sneaking use is judged on its own slot alone.
        out = s.run("tick 10", "sneak on", "use", "sneak off");
        assertTrue(out.contains("Strength Gem activated."), out);
        assertNotNull(zombie.getEffect(MobEffects.WEAKNESS), "frailer (slot 1) weakened the zombie");
        assertEquals(98, EnergyManager.energy(ann));

        // Slot 0 of the tier 2 gem is still recharging, so neither the zombie's health nor the
        // energy moves.
        out = s.run("tick 10", "use");
        assertTrue(out.contains("[ann overlay] That gem is still recharging."), out);
        assertEquals(15.0F, zombie.getHealth());
        assertEquals(98, EnergyManager.energy(ann), "a refusal costs nothing");

        // The tier 1 gem keeps its own cooldown and costs no energy.
        out = s.run("select 0", "use");
        assertTrue(out.contains("Strength Gem activated."), out);
        // Another 5 damage, from 15 to 10, comes straight after the tier 2 refusal.
        assertEquals(10.0F, zombie.getHealth());
        assertEquals(98, EnergyManager.energy(ann));
    }

    @Test
    void useOnABlockWithTheFireGemActivatesInsteadOfLightingIt() {
        s.kitAt("bea", 100);
        // The stone is at y 63, so fire would land in the air block at y 64. That block staying
        // air, and the fire charge count staying at 1, show that the activation took the click
        // instead of vanilla.
        String out = s.run("select 2", "block 100 63 3 stone", "useon 100 63 3");
        assertTrue(out.contains("[bea overlay] Fire Gem activated."), out);
        assertTrue(out.contains("useon: SUCCESS_SERVER"), out);
        ServerPlayer bea = s.player("bea");
        assertEquals(1, bea.getMainHandItem().getCount(), "the fire charge was not used up");
        assertTrue(bea.level().getBlockState(new BlockPos(100, 64, 3)).isAir(), "no fire was placed");
    }

    @Test
    void refusalsComeInTheirOrder() {
        s.kitAt("cid", 200);
        ServerPlayer cid = s.player("cid");
        Inventory inv = cid.getInventory();
        ItemStack tier1 = inv.getItem(0);

        // A second copy of the gem is refused before the slot is looked at.
        inv.setItem(20, tier1.copy());
        String out = s.run("select 0", "sneak on", "use");
        assertTrue(out.contains("[cid overlay] Duplicate gem copy detected"), out);
        inv.setItem(20, ItemStack.EMPTY);
        // Without the copy, the same sneaking use on the tier 1 gem reaches the slot check
        // instead.
        out = s.run("use", "sneak off");
        assertTrue(out.contains("[cid overlay] That ability slot is not available yet."), out);

        // Cooldown, then a Void field from dee, then no energy: suppression is reported first.
        s.run("select 1", "use", "join dee op", "tp 201 64 0", "/bliss kit", "select 15", "sneak on", "swap",
                "tick 20", "as cid", "/bliss energy set cid 0");
        // Forged tier 2 data on the tier 1 id is refused for data first, even while cooldown, the
        // Void field and zero energy all apply.
        inv.setItem(0, GemItems.create(GemType.STRENGTH, 2, GemItems.gemId(tier1)));
        out = s.run("select 0", "use");
        assertTrue(out.contains("[cid overlay] Gem data does not match the server record."), out);
        inv.setItem(0, tier1);
        // With the real gem back, the slot 1 use meets cooldown, the Void field and zero energy at
        // once, and the Void message is the one reported.
        out = s.run("select 1", "use");
        assertTrue(out.contains("[cid overlay] Your gem abilities are nullified by a Dimensional Void."), out);

        // After 150 ticks the Void refusal is gone and cooldown is next in line. 80 more ticks
        // clear the cooldown, leaving only the energy refusal.
        out = s.run("tick 150", "/bliss energy set cid 0", "use");
        assertTrue(out.contains("[cid overlay] That gem is still recharging."), out);
        out = s.run("tick 80", "/bliss energy set cid 0", "use");
        assertTrue(out.contains("[cid overlay] Not enough energy for this gem."), out);

        // The tier 1 use succeeds at zero energy. The slot 1 use right after it, now with energy,
        // is refused only by the rate limit.
        out = s.run("select 0", "use", "/bliss energy set cid 100", "select 1", "use");
        assertTrue(out.contains("Strength Gem activated."), "tier 1 needs no energy: " + out);
        assertTrue(out.contains("[cid overlay] Too fast — wait a moment between gem uses."), out);

        // Ten ticks clear the rate limit, so after /bliss clear only the registration check can
        // refuse.
        out = s.run("/bliss clear", "tick 10", "use");
        assertTrue(out.contains("[cid overlay] This gem is not registered to you."), out);
    }

    @Test
    void fAndSneakFRunSlotsTwoAndThreeWithoutSwapping() {
        s.kitAt("eve", 300);
        s.run("spawn zombie ze 300 64 5", "select 1");
        ServerPlayer eve = s.player("eve");
        LivingEntity zombie = s.living("ze");

        // Slot 1 is selected without sneaking, so the swap key runs slot 2. The drop from 20 to 14
        // health is war cry's 6 damage.
        String out = s.run("swap");
        assertTrue(out.contains("[eve overlay] Strength Gem activated."), out);
        assertEquals(14.0F, zombie.getHealth(), "war cry (slot 2) hit the zombie");
        assertNotNull(zombie.getEffect(MobEffects.SLOWNESS));
        assertTrue(eve.getOffhandItem().isEmpty(), "no swap after an activation");

        out = s.run("tick 10", "sneak on", "swap", "sneak off");
        assertTrue(out.contains("Strength Gem activated."), out);
        // Amplifier 3 is level IV. Two tier 2 activations at one energy each take 100 down to 98.
        assertEquals(3, eve.getEffect(MobEffects.STRENGTH).getAmplifier(), "berserk (slot 3): Strength IV");
        assertEquals(98, EnergyManager.energy(eve));
        assertTrue(eve.getOffhandItem().isEmpty());
    }

    @Test
    void fCancelsAGoldChargeAndNeverSwapsDuringIt() {
        s.kitAt("fay", 400);
        s.run("spawn zombie zf 400 64 5", "select 16");
        ServerPlayer fay = s.player("fay");

        String out = s.run("swap");
        assertTrue(out.contains("[fay] The Sundering Beam is charging"), out);
        // A second swap press 5 ticks into the charge cancels it. The 60 ticks that follow show
        // the beam never fires, and the zombie keeps all 20 health.
        out = s.run("tick 5", "swap");
        assertTrue(out.contains("[fay] Beam cancelled."), out);
        assertTrue(fay.getOffhandItem().isEmpty(), "the cancelling F does not swap hands");
        out = s.run("tick 60");
        assertFalse(out.contains("Gold Gem activated."), out);
        assertEquals(20.0F, s.living("zf").getHealth());

        // Cancelling spent no cooldown: the charge starts again.
        out = s.run("swap");
        assertTrue(out.contains("The Sundering Beam is charging"), out);
    }

    @Test
    void fSwapsHandsWhenNothingActivates() {
        s.kitAt("gus", 500);
        ServerPlayer gus = s.player("gus");
        // Slot 18 holds the bread rather than a gem, so the swap key moves the bread to the
        // offhand as in vanilla.
        s.run("give bread", "select 18", "swap");
        assertEquals(Items.BREAD, gus.getOffhandItem().getItem());

        // A tier 1 Strength gem has nothing on slot 2: hands swap as in vanilla.
        String out = s.run("select 0", "swap");
        assertFalse(out.contains("activated"), out);
        assertEquals(GemType.STRENGTH, GemItems.type(gus.getOffhandItem()));
        assertFalse(gus.getMainHandItem().isEmpty(), "the bread came back to the main hand");
    }
}
