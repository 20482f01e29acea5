/*
 * Feeds hand-written JSON to the static parsers for the gem registry, the cooldown snapshot and
 * the soul count, and checks which entries survive and what malformed input yields. The random
 * UUID P is passed as the player to every parser.
 */
package com.dalveto.blissgems.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Parsing of the persisted gem registry, cooldown snapshot and soul files. */
class StateParsingTest {
    private static final UUID P = UUID.randomUUID();
    /**
     * A fixed, well-formed UUID string used as the gem part of every cooldown key.
     */
    private static final String GEM = "11111111-2222-4333-8444-555555555555";

    @Test
    void registrySkipsMalformedEntriesAndDropsRepeatedTypeTiers() {
        String json = "{\"gems\": [{\"id\": \"a\", \"type\": \"fire\", \"tier\": 1},"
                + "{\"id\": \"b\", \"type\": \"FIRE\", \"tier\": 1}, {\"id\": \"c\", \"type\": \"water\", \"tier\": 1},"
                + "{\"id\": \"d\", \"type\": \"gold\", \"tier\": 3}, {\"type\": \"gold\", \"tier\": 1},"
                + "{\"id\": \"" + "x".repeat(65) + "\", \"type\": \"gold\", \"tier\": 1}, 7,"
                + "{\"id\": \"e\", \"type\": \"Gold\", \"tier\": 2}]}";
        // Only 'a' and 'e' remain. 'b', FIRE at tier 1, is dropped as a repeat of 'a' despite the
        // case difference. 'c', 'd', the entry with no id, the 65-character id and the bare 7 are
        // all skipped. 'e' keeps its original casing.
        assertEquals(List.of(new GemsState.GemRecord("a", "fire", 1), new GemsState.GemRecord("e", "Gold", 2)),
                GemsState.parseRegistryJson(json, P));
        // A gems value that is not an array, a missing gems key and broken JSON each give an empty
        // list, not an exception.
        assertTrue(GemsState.parseRegistryJson("{\"gems\": {}}", P).isEmpty());
        assertTrue(GemsState.parseRegistryJson("{\"other\": []}", P).isEmpty());
        assertTrue(GemsState.parseRegistryJson("{broken", P).isEmpty());
    }

    @Test
    void cooldownSnapshotRoundTripsLiveEntriesOnly() {
        // The dash entry at 0 should vanish on the way back, while the positive entry and the 4
        // rate-limit ticks survive.
        String json = CooldownState.snapshotJson(new CooldownState.Snapshot(
                Map.of(GEM + "/fireball", 5_000L, GEM + "/dash", 0L), 4));
        assertEquals(new CooldownState.Snapshot(Map.of(GEM + "/fireball", 5_000L), 4), CooldownState.parseSnapshotJson(json, P));
        assertEquals(0, CooldownState.parseSnapshotJson(CooldownState.snapshotJson(
                new CooldownState.Snapshot(Map.of(), 0)), P).rateLimitRemainingTicks());
    }

    @Test
    void cooldownFileDropsBadKeysAndIgnoresMalformedFiles() {
        String json = "{\"entries\": {\"" + GEM + "/ok\": 9, \"notauuid/x\": 9, \"" + GEM + "/\": 9, \""
                + GEM + "/a/b\": 9, \"" + GEM + "/gone\": -1}, \"rateLimitRemainingTicks\": -3}";
        // Only GEM/ok survives: the non-UUID prefix, the empty ability part, the extra slash and
        // the negative value are dropped, and the -3 rate limit reads back as 0.
        assertEquals(new CooldownState.Snapshot(Map.of(GEM + "/ok", 9L), 0), CooldownState.parseSnapshotJson(json, P));
        // A wrongly typed value rejects the whole file as null, as do empty and null text.
        assertNull(CooldownState.parseSnapshotJson("{\"entries\": {\"" + GEM + "/ok\": \"soon\"}}", P));
        assertNull(CooldownState.parseSnapshotJson("", P));
        assertNull(CooldownState.parseSnapshotJson(null, P));
    }

    @Test
    void soulCountsAreClampedAndUnreadableFilesReadAsZero() {
        // Counts clamp into 0..2, so 7 gives 2 and -1 gives 0. A non-number or a missing souls
        // field reads as 0.
        assertEquals(2, SoulState.soulsFromJson("{\"souls\": 7}", P));
        assertEquals(0, SoulState.soulsFromJson("{\"souls\": -1}", P));
        assertEquals(1, SoulState.soulsFromJson("{\"souls\": 1}", P));
        assertEquals(0, SoulState.soulsFromJson("{\"souls\": \"many\"}", P));
        assertEquals(0, SoulState.soulsFromJson("{}", P));
    }
}
