/*
 * Checks the gem-granting commands on one console session: giving a named gem, a random one, the
 * kit, and clearing registrations, each against chat output, inventory listings, dropped items and
 * the per-player JSON file under blissgems/players. gemsFile maps a joined player's UUID to that
 * file so a test can read what was stored or check that it was removed.
 */
package com.dalveto.blissgems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.entity.item.ItemEntity;

import com.dalveto.blissgems.state.GemsState;

/** Jobs 2-5: /bliss gem, gem random, kit and clear. */
class GemCommandsTest {
    @TempDir
    static Path dir;
    static ConsoleSession session;

    @BeforeAll
    static void start() {
        session = new ConsoleSession(dir);
    }

    private static Path gemsFile(String name) {
        // The file is named by UUID, so the player must already have joined.
        return dir.resolve("blissgems/players/" + session.player(name).getUUID() + ".json");
    }

    @Test
    void gemCommandGivesARegisteredGemAndAnswersEachRefusal() throws Exception {
        // "tab" asks for completions of the gem argument and "show" lists the inventory; the
        // completions line must name every GemType in lower case.
        String out = session.run("join gina op", "tab /bliss gem ", "/bliss gem fire", "show");
        String completions = out.lines().filter(l -> l.startsWith("completions:")).findFirst().orElseThrow();
        for (GemType type : GemType.values()) assertTrue(completions.contains(type.name().toLowerCase()), completions);
        assertTrue(out.contains("[gina] Registered and gave Fire Gem tier 1 to gina"), out);
        assertTrue(out.contains("slot 0 (selected): 1 minecraft:fire_charge \"Fire Gem — Tier 1\""), out);
        // The registration is written to disk, so the stored JSON names the type.
        assertTrue(Files.readString(gemsFile("gina")).contains("\"fire\""));

        out = session.run("/bliss gem fire", "/bliss gem bogus");
        assertTrue(out.contains("[gina] (failure) You already have a registered Tier 1 Fire gem."), out);
        assertTrue(out.contains("[gina] (failure) Unknown gem type: bogus"), out);
        // Calling GemsState.register directly with tier 0 returns null, as gina already has a tier
        // 1 Fire gem.
        assertNull(GemsState.register(session.player("gina").getUUID(), GemType.FIRE, 0), "tier 0 is stored as 1");

        // nils joins without op, so the command fails and no Fire Gem appears in his inventory.
        out = session.run("join nils", "/bliss gem fire", "show");
        assertTrue(out.contains("[nils] (failure)"), out);
        assertFalse(out.contains("Fire Gem"), out);
    }

    @Test
    void gemIsDroppedAtThePlayerWhenTheInventoryIsFull() {
        List<String> lines = new ArrayList<>(List.of("join fred op"));
        // 36 stacks of 64 stone fill every main inventory slot, so the gem must be dropped as an
        // item entity.
        for (int i = 0; i < 36; i++) lines.add("give stone 64");
        lines.add("/bliss gem gold");
        String out = session.run(lines.toArray(String[]::new));
        assertTrue(out.contains("Registered and gave Gold Gem tier 1 to fred"), out);
        // Scans every entity in the level for an item stack whose gem type is GOLD.
        assertTrue(session.player("fred").level().allEntities().stream().anyMatch(e -> e instanceof ItemEntity item
                && GemItems.type(item.getItem()) == GemType.GOLD), "gold gem dropped");
    }

    @Test
    void randomGemGivesEachUnownedTypeOnceThenFails() {
        session.run("join rita op");
        Set<String> types = new HashSet<>();
        Pattern given = Pattern.compile("\\[rita] Registered and gave (\\w+) Gem tier 1 to rita");
        // Nine random gems must all differ, one per type (the 18-gem kit holds two tiers of each);
        // the tenth finds nothing left.
        for (int i = 0; i < 9; i++) {
            Matcher m = given.matcher(session.run("/bliss gem random"));
            assertTrue(m.find());
            assertTrue(types.add(m.group(1)), "repeated " + m.group(1));
        }
        String out = session.run("/bliss gem random");
        assertTrue(out.contains("[rita] (failure) rita already has every gem - nothing left to give randomly."), out);

        // An op may name another player as target; rolf has no gems yet.
        out = session.run("join rolf", "as rita", "/bliss gem random rolf");
        assertTrue(Pattern.compile("\\[rita] Registered and gave \\w+ Gem tier 1 to rolf").matcher(out).find(), out);
    }

    @Test
    void kitGrantsBothTiersOfEveryTypeThenAnswersAlreadyOwned() {
        String out = session.run("join kim op", "/bliss kit", "show");
        // 18 gems, tier 1 and 2 of every type; slot 17, the last, holds Gold tier 2.
        assertTrue(out.contains("[kim] Test kit: granted 18 gem(s)"), out);
        assertTrue(out.contains("slot 17: 1 minecraft:gold_ingot \"Gold Gem — Tier 2\""), out);
        out = session.run("/bliss kit");
        assertEquals("[kim] Test kit: you already own both tiers of every gem.", out.strip());
    }

    @Test
    void clearReportsTheCountAndUnregistersTheGems() {
        session.run("join cleo op", "/bliss gem gold", "/bliss gem fire");
        // After clear, use on the held gem is refused as unregistered, status counts 0, and the
        // player's file is deleted.
        String out = session.run("/bliss clear", "use", "/bliss status");
        assertTrue(out.contains("[cleo] Cleared 2 gem registration(s)."), out);
        assertTrue(out.contains("[cleo overlay] This gem is not registered to you."), out);
        assertTrue(out.contains("Registered gems: 0"), out);
        assertFalse(Files.exists(gemsFile("cleo")));
    }
}
