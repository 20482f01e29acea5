/*
 * Fires each gem's abilities from the kit through one console session and checks what they do to
 * health, motion, potion effects, attributes and position. kitAt puts a fresh player at its own x,
 * holding a chosen kit slot, with a zombie five blocks ahead; activate waits out the input rate
 * limit, runs the input and asserts the activation message. Within a test the abilities run in
 * sequence on the same zombie, so each health assertion counts from what the earlier ones left.
 */
package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 14: each gem's four abilities, fired as a player does (use, sneak + use, F, sneak + F with
 * the tier 2 gem), each checked by what it does to the world. Wealth has its own test.
 */
class GemAbilitiesTest {
    @TempDir
    static Path dir;
    static ConsoleSession s;

    @BeforeAll
    static void start() {
        s = new ConsoleSession(dir);
    }

    /** A fresh op with the kit at x, looking along +Z, holding the given kit slot; a zombie 5 ahead. */
    private static LivingEntity kitAt(String name, int x, int slot) {
        // The zombie's name is the player's name plus Z, so names never clash across tests, and it
        // spawns at z 5, straight along the +Z look.
        s.kitAt(name, x, "select " + slot, "spawn zombie " + name + "Z " + x + " 64 5");
        return s.living(name + "Z");
    }

    /** Runs one input (use, sneak use, swap, sneak swap) after the rate limit, expecting an activation. */
    private static void activate(String gem, String... lines) {
        // Puts "tick 10" first so repeated activations are not refused by the rate limit; {"use"}
        // becomes {"tick 10", "use"}.
        String[] all = new String[lines.length + 1];
        all[0] = "tick 10";
        System.arraycopy(lines, 0, all, 1, lines.length);
        String out = s.run(all);
        assertTrue(out.contains(gem + " Gem activated."), out);
    }

    /**
     * Sneak is turned off again after each input so the next plain use or swap fires a primary
     * ability.
     */
    private static final String[] SNEAK_USE = {"sneak on", "use", "sneak off"};
    private static final String[] SNEAK_SWAP = {"sneak on", "swap", "sneak off"};

    @Test
    void strength() {
        LivingEntity zombie = kitAt("str", 0, 1);
        ServerPlayer str = s.player("str");
        activate("Strength", "use");
        // Bloodthorns takes the zombie from 20 to 15; the war cry below takes 6 more, from 15 to
        // 9.
        assertEquals(15.0F, zombie.getHealth(), "bloodthorns at full health: 5");
        assertTrue(zombie.getDeltaMovement().z > 0, "pushed away");
        activate("Strength", SNEAK_USE);
        assertNotNull(zombie.getEffect(MobEffects.WITHER), "frailer on the aimed zombie");
        // Amplifiers count from 0, so 1 is Slowness II.
        assertEquals(1, zombie.getEffect(MobEffects.SLOWNESS).getAmplifier());
        activate("Strength", "swap");
        assertEquals(9.0F, zombie.getHealth(), "war cry: 6");
        activate("Strength", SNEAK_SWAP);
        // Amplifier 3 is Strength IV and 1 is Speed II.
        assertEquals(3, str.getEffect(MobEffects.STRENGTH).getAmplifier(), "berserk: Strength IV");
        assertEquals(1, str.getEffect(MobEffects.SPEED).getAmplifier());

        // With nobody in sight the secondary is Chad Strength on the caster.
        kitAt("chad", 50, 1);
        // Looking straight up (pitch -90) leaves no entity in sight, which turns the secondary
        // into a buff on the caster.
        s.run("look 0 -90");
        activate("Strength", SNEAK_USE);
        assertEquals(1, s.player("chad").getEffect(MobEffects.RESISTANCE).getAmplifier());
        assertNotNull(s.player("chad").getEffect(MobEffects.STRENGTH));
    }

    @Test
    void speed() {
        LivingEntity zombie = kitAt("spd", 100, 7);
        // mate stands 2 blocks to the side; "as spd" switches the acting player back so the inputs
        // come from spd.
        s.run("join mate", "tp 102 64 0", "as spd");
        ServerPlayer spd = s.player("spd");
        activate("Speed", "use");
        assertEquals(3, zombie.getEffect(MobEffects.SLOWNESS).getAmplifier(), "sedative: Slowness IV");
        activate("Speed", SNEAK_USE);
        assertEquals(5, spd.getEffect(MobEffects.SPEED).getAmplifier(), "speed storm: Speed VI");
        activate("Speed", "swap");
        // The player's base attack speed of 4 plus the 100 modifier gives 104; 120 ticks later it
        // is back to 4.
        assertEquals(104.0, spd.getAttribute(Attributes.ATTACK_SPEED).getValue(), "adrenaline: +100");
        activate("Speed", SNEAK_SWAP);
        assertEquals(1, s.player("mate").getEffect(MobEffects.SPEED).getAmplifier(), "tailwind: Speed II");
        s.run("tick 120");
        assertEquals(4.0, spd.getAttribute(Attributes.ATTACK_SPEED).getValue(), "adrenaline ends after 6s");
    }

    @Test
    void fire() {
        LivingEntity zombie = kitAt("fir", 200, 3);
        ServerPlayer fir = s.player("fir");
        activate("Fire", "use");
        // Three ticks let the fireball cover the 5 blocks; 20 - 9 = 11 shows no extra vanilla
        // damage was added.
        s.run("tick 3");
        assertEquals(11.0F, zombie.getHealth(), "the fireball's own 9, no vanilla hit on top");
        activate("Fire", SNEAK_USE);
        s.run("tick 20");
        assertEquals(3, fir.getEffect(MobEffects.REGENERATION).getAmplifier(), "campfire heals the caster");
        // The campfire zone burns the zombie from 11 to 9 during the 20 ticks.
        assertEquals(9.0F, zombie.getHealth(), "and burns the zombie in the zone");
        assertTrue(zombie.getRemainingFireTicks() > 0);
        activate("Fire", "swap");
        // From z 0 along +Z, so 8 blocks lands at z 8.
        assertEquals(8.0, fir.getZ(), 1e-6, "ember step: 8 blocks ahead");

        // Meteor shower on a stone floor: each strike lands within reach of one of nine zombies, and
        // no zombie dies before its third hit, so the first two strikes at least must land.
        s.run("tp 230 64 0", "look 0 90", "block 230 63 0 stone");
        for (int dx = -4; dx <= 4; dx += 4) {
            for (int dz = -4; dz <= 4; dz += 4) {
                s.run("spawn zombie m" + dx + "_" + dz + " " + (230 + dx) + " 64 " + dz);
            }
        }
        activate("Fire", SNEAK_SWAP);
        // 19 ticks in, the centre zombie is untouched.
        s.run("tick 19");
        assertEquals(20.0F, s.living("m0_0").getHealth(), "the first strike comes after a second");
        // 141 more ticks make 160 in all; health lost by all nine zombies is summed and must reach
        // two strikes of 8, that is 16.
        s.run("tick 141");
        float lost = 0;
        for (int dx = -4; dx <= 4; dx += 4) {
            for (int dz = -4; dz <= 4; dz += 4) lost += 20.0F - s.living("m" + dx + "_" + dz).getHealth();
        }
        assertTrue(lost >= 2 * 8.0F, "strikes of 8: " + lost);

        // The stone at z 3 is at foot level, below the eye, so the step ends short of it at z 2.5.
        s.run("tp 250 64 0", "look 0 0", "block 250 64 3 stone");
        activate("Fire", "swap");
        assertEquals(2.5, fir.getZ(), 1e-6, "ember step stops short of a wall below the eye");
        // The 160 ticks let the swap activate again; with stone at eye height in z 3, the player
        // at z 2.7 does not move.
        s.run("tp 252 64 2.7", "block 252 65 3 stone", "tick 160");
        activate("Fire", "swap");
        assertEquals(2.7, fir.getZ(), 1e-6, "and does not move right against a wall at the eye");
    }

    @Test
    void puff() {
        LivingEntity zombie = kitAt("puf", 300, 11);
        ServerPlayer puf = s.player("puf");
        activate("Puff", "use");
        // Dash sets motion of 2.5 along +Z and 0.6 upward.
        assertEquals(2.5, puf.getDeltaMovement().z, 1e-6, "dash forward");
        assertEquals(0.6, puf.getDeltaMovement().y, 1e-6);
        activate("Puff", SNEAK_USE);
        assertEquals(2.0, puf.getDeltaMovement().y, 1e-6, "breezy lift");
        // Fall distance is set to 30 by hand; one tick later breezy has reset it to 0.
        puf.fallDistance = 30;
        s.run("tick");
        assertEquals(0.0, puf.fallDistance, "breezy grants fall immunity");
        activate("Puff", "swap");
        // Slicing gale takes 20 to 14 and pushes at 1.3 along +Z; the gust then takes 14 to 11 and
        // pushes at 3.9.
        assertEquals(14.0F, zombie.getHealth(), "slicing gale: 6");
        assertEquals(1.3, zombie.getDeltaMovement().z, 1e-6);
        activate("Puff", SNEAK_SWAP);
        assertEquals(11.0F, zombie.getHealth(), "wind gust: 3");
        assertEquals(3.9, zombie.getDeltaMovement().z, 1e-6);
    }

    @Test
    void life() {
        LivingEntity zombie = kitAt("lif", 400, 5);
        ServerPlayer lif = s.player("lif");
        activate("Life", "use");
        // Amplifier 1 is Wither II; Regeneration amplifier 2 below is Regeneration III.
        assertEquals(1, zombie.getEffect(MobEffects.WITHER).getAmplifier(), "heart drainer: Wither II");
        activate("Life", SNEAK_USE);
        s.run("tick 20");
        assertEquals(2, lif.getEffect(MobEffects.REGENERATION).getAmplifier(), "circle of life: Regen III");

        // Soul Link to the player in the crosshair: a hit on either is split in half.
        s.run("join pal", "tp 400 64 3", "as lif");
        ServerPlayer pal = s.player("pal");
        activate("Life", "swap");
        // The 10 hit on lif is cancelled and shared, 5 to each, leaving both at 15.
        String out = s.run("hurt lif 10");
        assertTrue(out.contains("hurt lif (cancelled)"), out);
        assertEquals(15.0F, lif.getHealth());
        assertEquals(15.0F, pal.getHealth());
        // pal takes 0.5 alone, down to 14.5, and lif stays at 15.
        s.run("hurt pal 0.5");
        assertEquals(15.0F, lif.getHealth(), "hits under 1 are not split");

        activate("Life", SNEAK_SWAP);
        // lif: 15 + 8 is capped at 20; pal: 14.5 + 4 = 18.5.
        assertEquals(20.0F, lif.getHealth(), "revitalize heals the caster 8");
        assertEquals(18.5F, pal.getHealth(), "and allies 4");
        assertEquals(1, pal.getEffect(MobEffects.REGENERATION).getAmplifier());
    }

    @Test
    void flux() {
        LivingEntity zombie = kitAt("flx", 500, 13);
        // side stands 3 blocks along x, off the beam's line along +Z.
        s.run("spawn zombie side 503 64 0");
        LivingEntity side = s.living("side");
        activate("Flux", "use");
        assertEquals(6.0F, zombie.getHealth(), "flux beam: 14");
        assertEquals(20.0F, side.getHealth(), "only along the line");
        activate("Flux", SNEAK_USE);
        // The pin is Slowness with amplifier 250; 5 ticks later the zombie has no motion at all.
        assertEquals(250, zombie.getEffect(MobEffects.SLOWNESS).getAmplifier(), "ground pins");
        s.run("tick 5");
        assertEquals(0.0, zombie.getDeltaMovement().length(), "and holds it still");
        activate("Flux", "swap");
        // The beam left the zombie at 6; a punch of 1 plus 4 from overcharge leaves 1.0.
        String out = s.run("attack flxZ");
        assertTrue(out.contains("attacked flxZ: health 1.0"), "overcharge adds 4 to the punch: " + out);
        activate("Flux", SNEAK_SWAP);
        // side loses 2 on the cast and 2 more after 20 ticks: 20, 18, 16.
        assertEquals(18.0F, side.getHealth(), "static field zaps on the cast");
        s.run("tick 20");
        assertEquals(16.0F, side.getHealth(), "and every second");
    }

    @Test
    void astra() {
        LivingEntity zombie = kitAt("ast", 600, 15);
        ServerPlayer ast = s.player("ast");
        activate("Astra", "use");
        assertEquals(16.0F, zombie.getHealth(), "daggers: 4");

        // Blink at a stone wall 10 blocks behind: lands just in front of it.
        s.run("look 180 0");
        for (int y = 64; y <= 68; y++) s.run("block 600 " + y + " -10 stone");
        activate("Astra", SNEAK_USE);
        s.run("tick 3");
        assertEquals(-9.0, ast.getZ(), 0.5, "blinked to the wall");
        assertEquals(600.0, ast.getX(), 1e-6);

        activate("Astra", "swap");
        assertNotNull(ast.getEffect(MobEffects.INVISIBILITY), "drift");
        // Drift sets motion of 2.8 along the look direction, here -Z.
        assertEquals(-2.8, ast.getDeltaMovement().z, 1e-6);

        // Void: a player within 8 blocks cannot use gems while it lasts.
        s.run("join vic op", "tp 600 64 -7", "/bliss gem fire", "as ast");
        activate("Astra", SNEAK_SWAP);
        // After 20 ticks vic tries the gem; the refusal comes as both a chat and an overlay
        // message.
        String out = s.run("tick 20", "as vic", "use", "as ast");
        assertTrue(out.contains("[vic] Your gem abilities are nullified by a Dimensional Void!"), out);
        assertTrue(out.contains("[vic overlay] Your gem abilities are nullified by a Dimensional Void."), out);
        assertFalse(out.contains("Fire Gem activated."), out);
        assertNotNull(s.player("vic").getEffect(MobEffects.MINING_FATIGUE));
    }

    @Test
    void gold() {
        LivingEntity zombie = kitAt("gol", 700, 16);
        ServerPlayer gol = s.player("gol");
        activate("Gold", "use");
        // Only the Luck effect is checked for the gold primary.
        assertNotNull(gol.getEffect(MobEffects.LUCK), "the placeholder on slot 0");

        // The swap starts a 60-tick charge: nothing fires by tick 59, and the 60th tick fires the
        // beam and kills the zombie at z 5.
        String out = s.run("tick 10", "swap", "tick 59");
        assertTrue(out.contains("[gol] The Sundering Beam is charging"), out);
        assertFalse(out.contains("Gold Gem activated."), out);
        assertEquals(20.0F, zombie.getHealth(), "nothing during the 60-tick charge");
        out = s.run("tick 1");
        assertTrue(out.contains("[gol overlay] Gold Gem activated."), out);
        assertFalse(zombie.isAlive(), "the beam fired down the line");
        // The swap right after the shot is refused as still recharging.
        out = s.run("tick 10", "swap");
        assertTrue(out.contains("[gol overlay] That gem is still recharging."), "cooldown from the shot: " + out);
    }
}
