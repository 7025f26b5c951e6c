/*
 * Timing rules for peak and off-peak reminders, using epoch milliseconds and holding no state:
 * isDue decides whether one scheduled event may fire now, and phaseAt replays ordered transitions
 * to find the current phase.
 */
package com.cysabex.app;

public final class PeakReminderPolicy {
    public static final long LATE_GRACE_MS = 30 * 60_000L;
    private PeakReminderPolicy() {}

    public static boolean isDue(long now, long notifyAt, long at, long validUntil, long lastFiredAt) {
        // The window opens at notifyAt and closes thirty minutes after at. Requiring at >
        // lastFiredAt stops the same event, or any earlier one, from firing twice.
        return now > 0 && notifyAt > 0 && at >= notifyAt && at - notifyAt <= LATE_GRACE_MS && at > lastFiredAt &&
                now >= notifyAt && now <= at + LATE_GRACE_MS && now <= validUntil;
    }

    /**
     * Returns 1 for peak and 0 for off-peak. Returns -1 if now lies outside
     * generatedAt..validUntil, if the arrays differ in length or exceed 512, or if the times do
     * not strictly rise within the window.
     */
    public static int phaseAt(long now, long generatedAt, long validUntil, boolean initialPeak, long[] times, boolean[] peaks) {
        if (generatedAt <= 0 || now < generatedAt || now > validUntil || times == null || peaks == null ||
                times.length != peaks.length || times.length > 512) return -1;
        int peak = initialPeak ? 1 : 0;
        long previous = generatedAt;
        for (int i = 0; i < times.length; i += 1) {
            if (times[i] <= previous || times[i] > validUntil) return -1;
            if (times[i] <= now) peak = peaks[i] ? 1 : 0;
            previous = times[i];
        }
        return peak;
    }

    public static String phaseLabel(int phase) {
        return phase == 1 ? "当前峰时" : phase == 0 ? "当前谷时" : "峰谷状态未知";
    }
}
