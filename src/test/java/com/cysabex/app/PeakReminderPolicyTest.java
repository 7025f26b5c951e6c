package com.cysabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PeakReminderPolicyTest {
    private static final long MIN = 60_000L;
    private static final long AT = 1_000 * MIN;

    @Test
    public void isDueFromNotifyAtUntilHalfAnHourPastOnce() {
        long notifyAt = AT - 15 * MIN, validUntil = AT + 600 * MIN;
        assertTrue(PeakReminderPolicy.isDue(notifyAt, notifyAt, AT, validUntil, 0));
        assertTrue(PeakReminderPolicy.isDue(AT + 30 * MIN, notifyAt, AT, validUntil, 0));
        assertFalse(PeakReminderPolicy.isDue(notifyAt - 1, notifyAt, AT, validUntil, 0));
        assertFalse(PeakReminderPolicy.isDue(AT + 30 * MIN + 1, notifyAt, AT, validUntil, 0));
        assertFalse(PeakReminderPolicy.isDue(AT, notifyAt, AT, validUntil, AT));
    }

    @Test
    public void phaseAtTakesTheLastTransitionAndRejectsBadTimes() {
        long gen = AT - 100 * MIN, until = AT + 100 * MIN;
        assertEquals(1, PeakReminderPolicy.phaseAt(AT, gen, until, false, new long[]{AT - 10 * MIN, AT + 10 * MIN}, new boolean[]{true, false}));
        assertEquals(-1, PeakReminderPolicy.phaseAt(AT, gen, until, false, new long[]{AT + 10 * MIN, AT - 10 * MIN}, new boolean[]{true, false}));
        assertEquals(-1, PeakReminderPolicy.phaseAt(AT, gen, until, false, new long[]{until + 1}, new boolean[]{true}));
        assertEquals(-1, PeakReminderPolicy.phaseAt(gen - 1, gen, until, false, new long[0], new boolean[0]));
    }
}
