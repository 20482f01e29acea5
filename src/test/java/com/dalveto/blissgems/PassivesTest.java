package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: the passives of a registered gem held in the offhand (and the main-hand melee procs). */
class PassivesTest {
    @TempDir
    static Path dir;
    static ConsoleSession s;

    @BeforeAll
    static void start() {
        s = new ConsoleSession(dir);
    }

    /** A fresh op with the kit at x, looking along +Z, with kit slot {@code offhand} in the offhand. */
    private static ServerPlayer kitAt(String name, int x, int offhand) {
        return s.kitAt(name, x, "offhand " + offhand);
    }

    @Test
    void offhandEffectsNeedTheEnergyThreshold() {
        ServerPlayer ora = kitAt("ora", 0, 1);
        s.run("tick 20");
        assertEquals(1, ora.getEffect(MobEffects.STRENGTH).getAmplifier(), "Strength tier 2: Strength II");

        s.run("offhand 1", "offhand 6", "tick 20");
        assertEquals(1, ora.getEffect(MobEffects.SPEED).getAmplifier(), "Speed tier 1: Speed II");
        assertNotNull(ora.getEffect(MobEffects.DOLPHINS_GRACE));

        // Clear of the 240-tick energy regen, which would lift the energy back over the threshold.
        int now = s.console.host().server.getTickCount();
        s.run("tick " + (240 - now % 240 + 1), "/bliss energy set ora 1", "tick 40");
        assertNull(ora.getEffect(MobEffects.SPEED), "below the threshold the effects run out");
        s.run("/bliss energy set ora 2", "tick 20");
        assertNotNull(ora.getEffect(MobEffects.SPEED), "at the threshold they come back");
    }

    @Test
    void puffDoubleJumpOncePerAirtimeAndNoFallDistance() {
        ServerPlayer pia = kitAt("pia", 100, 10);
        s.run("air on", "tick");
        pia.fallDistance = 12;
        s.run("tick");
        assertEquals(0.0, pia.fallDistance, "Puff keeps the fall distance at 0");

        s.run("sneak on", "tick");
        assertEquals(0.6, pia.getDeltaMovement().y, 1e-6, "a fresh sneak in the air jumps");
        pia.setDeltaMovement(0, -0.5, 0);
        s.run("sneak off", "tick", "sneak on", "tick");
        assertEquals(-0.5, pia.getDeltaMovement().y, 1e-6, "only once per airtime");
        s.run("sneak off", "air off", "tick", "air on", "tick", "sneak on", "tick");
        assertEquals(0.6, pia.getDeltaMovement().y, 1e-6, "landing re-arms it");
    }

    @Test
    void lifeRegenWitherImmunityAndEatingBonus() {
        ServerPlayer lia = kitAt("lia", 200, 5);
        // bo drains lia's heart (Wither) and sedates her (Slowness): Life removes only the Wither.
        s.run("join bo op", "tp 200 64 -5", "/bliss gem life", "/bliss gem speed", "look 0 0", "use", "tick 10",
                "select 1", "use", "as lia");
        assertNotNull(lia.getEffect(MobEffects.SLOWNESS));
        assertNull(lia.getEffect(MobEffects.WITHER), "wither immunity");

        // Life out of the offhand and back restarts the heal timer.
        s.run("offhand 5", "tick", "offhand 5", "hurt lia 5", "tick 19");
        assertEquals(15.0F, lia.getHealth());
        s.run("tick");
        assertEquals(16.0F, lia.getHealth(), "tier 2 heals 1 every 20 ticks");

        // Same bread, same start: lia ends with more saturation than bo.
        s.run("give bread", "select 5", "eat", "tick 40", "as bo", "give bread", "select 2", "eat", "tick 40");
        float withLife = lia.getFoodData().getSaturationLevel();
        float without = s.player("bo").getFoodData().getSaturationLevel();
        assertTrue(withLife > without, withLife + " vs " + without);

        // An eat broken off by scrolling to an empty slot eats nothing and earns nothing.
        s.run("as lia", "give golden_apple", "select 5", "eat", "tick 10", "select 18", "tick");
        assertNull(lia.getEffect(MobEffects.ABSORPTION));
    }

    @Test
    void fluxCleansesSlowness() {
        ServerPlayer fio = kitAt("fio", 300, 12);
        s.run("join sed op", "tp 300 64 -5", "/bliss gem speed", "use", "as fio");
        assertNotNull(fio.getEffect(MobEffects.SLOWNESS));
        s.run("tick");
        assertNull(fio.getEffect(MobEffects.SLOWNESS));
        assertNotNull(fio.getEffect(MobEffects.MINING_FATIGUE), "only Weakness, Slowness and Hunger go");
    }

    @Test
    void meleeProcs() {
        kitAt("mel", 400, 4);
        s.run("spawn zombie mz 400 64 2", "spawn cow mc 401 64 2", "select 10");
        LivingEntity zombie = s.living("mz");
        LivingEntity cow = s.living("mc");

        // Main-hand Puff launches the victim and slams it 60 ticks later; offhand Life adds 2 on undead.
        s.run("attack mz");
        assertEquals(1.1, zombie.getDeltaMovement().y, 1e-6);
        assertEquals(17.0F, zombie.getHealth(), "punch 1 + undead bonus 2");
        s.run("tick 59");
        assertEquals(17.0F, zombie.getHealth());
        s.run("tick");
        assertEquals(14.0F, zombie.getHealth(), "slam 3");
        s.run("attack mc");
        assertEquals(19.0F, cow.getHealth(), "no undead bonus on a cow");

        // Offhand Astra: a sneaking hit on a mob captures a soul, two at most.
        s.run("offhand 4", "offhand 14", "select 0");
        assertFalse(s.run("attack mc").contains("Soul captured"));
        String out = s.run("sneak on", "attack mc", "attack mc", "attack mc", "sneak off");
        assertTrue(out.contains("[mel] Soul captured (1/2)."), out);
        assertTrue(out.contains("[mel] Soul captured (2/2)."), out);
        assertTrue(out.contains("[mel] Your gem is full! (Max 2 souls)"), out);
    }

    @Test
    void fireSmeltsOreDropsButNotOtherBlocks() {
        ServerPlayer fia = kitAt("fia", 500, 2);
        s.run("block 501 64 1 iron_ore", "break 501 64 1", "block 502 64 1 stone", "break 502 64 1");
        Inventory inv = fia.getInventory();
        assertTrue(has(inv, Items.IRON_INGOT), "iron ore came out as an ingot");
        assertFalse(has(inv, Items.RAW_IRON));
        assertFalse(has(inv, Items.STONE), "cobblestone is smeltable but not an ore");
    }

    private static boolean has(Inventory inv, net.minecraft.world.item.Item item) {
        for (int slot = 0; slot < Inventory.MAIN_SIZE; slot++) {
            ItemStack stack = inv.getItem(slot);
            if (!stack.isEmpty() && stack.getItem() == item) return true;
        }
        return false;
    }

    @Test
    void astraHealsOnKills() {
        // Hurt before Astra goes to the offhand, where it could phase the hit.
        s.run("join ava op", "tp 600 64 0", "/bliss kit", "hurt ava 12", "offhand 14");
        ServerPlayer ava = s.player("ava");
        s.run("spawn zombie az 600 64 3", "kill az by ava");
        assertEquals(10.5F, ava.getHealth(), "a mob kill heals 2.5");
        s.run("join foe", "tp 600 64 2", "kill foe by ava");
        assertEquals(15.5F, ava.getHealth(), "a player kill heals 5");
    }
}
