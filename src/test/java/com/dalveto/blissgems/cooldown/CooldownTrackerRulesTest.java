/*
 * Checks the pure static helpers behind CooldownTracker with plain tick and millisecond numbers,
 * without a server.
 */
package com.dalveto.blissgems.cooldown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The pure parts of the rate limit and of the cooldown restore. */
class CooldownTrackerRulesTest {
    @Test
    void rateLimitHoldsForTenTicksAfterTheLastActivation() {
        // A null last activation is never limited. With a last activation at tick 100, tick 109 is
        // limited and 110 is not, and tick 90, earlier than the activation, counts as limited.
        assertFalse(CooldownTracker.isRateLimitedAt(null, 5));
        assertTrue(CooldownTracker.isRateLimitedAt(100, 109));
        assertFalse(CooldownTracker.isRateLimitedAt(100, 110));
        assertTrue(CooldownTracker.isRateLimitedAt(100, 90));
    }

    @Test
    void restoredRemainderRoundsUpToTicksAndIsCappedAtADay() {
        // The remainder is in milliseconds and is rounded up to 50 ms ticks: 1 and 50 ms give 1
        // tick, and 51 ms gives 2. A remainder of zero or less gives 0. A huge remainder is capped
        // at 1,728,000 ticks.
        assertEquals(1, CooldownTracker.restoredRemainingTicks(1_001, 1_000));
        assertEquals(1, CooldownTracker.restoredRemainingTicks(1_050, 1_000));
        assertEquals(2, CooldownTracker.restoredRemainingTicks(1_051, 1_000));
        assertEquals(0, CooldownTracker.restoredRemainingTicks(1_000, 1_000));
        assertEquals(0, CooldownTracker.restoredRemainingTicks(900, 1_000));
        assertEquals(20 * 60 * 60 * 24, CooldownTracker.restoredRemainingTicks(Long.MAX_VALUE / 2, 0));
    }

    @Test
    void rateLimitIsReArmedWithTheSavedGapCappedAtTen() {
        // A saved remainder r, capped at 10, gives now + r - 10. For example 500 + 4 - 10 = 494,
        // which leaves 4 limited ticks. A remainder of 0 means no limit at all.
        assertEquals(494, CooldownTracker.rearmActivationTick(500, 4));
        assertEquals(500, CooldownTracker.rearmActivationTick(500, 25));
        assertNull(CooldownTracker.rearmActivationTick(500, 0));
    }
}
