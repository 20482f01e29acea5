/*
 * Checks BlissCommand.eligibleRandomPair directly. Owned entries are "type|tier" strings, and the
 * pick must be a Tier 1 of a type index below the given count whose Tier 1 is not owned, or null
 * when no type qualifies.
 */
package com.dalveto.blissgems.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** The candidate set of /bliss gem random. */
class BlissCommandRulesTest {
    @Test
    void randomPickIsATier1OfATypeWhoseTier1IsNotOwned() {
        // Types 0 and 2 own Tier 1, while 1, 3 and 4 do not (3 owns only Tier 2). 200 seeded draws
        // reach all three eligible types.
        Set<String> owned = Set.of("0|1", "2|1", "2|2", "3|2");
        Random rng = new Random(42);
        Set<Integer> picked = new TreeSet<>();
        for (int i = 0; i < 200; i++) {
            int[] pick = BlissCommand.eligibleRandomPair(5, owned, rng);
            assertEquals(1, pick[1]);
            picked.add(pick[0]);
        }
        assertEquals(Set.of(1, 3, 4), picked);
        assertArrayEquals(new int[] {1, 1}, BlissCommand.eligibleRandomPair(2, Set.of("0|1"), rng));
        assertNull(BlissCommand.eligibleRandomPair(2, Set.of("0|1", "1|1"), rng));
        assertNull(BlissCommand.eligibleRandomPair(0, Set.of(), rng));
    }
}
