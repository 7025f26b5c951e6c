package com.cysabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PeakReminderServiceTest extends RelayTest {
    private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    private File tariff;
    /** The peak window's start, ten minutes ahead; its alert is due from five minutes ago. */
    private long peakAt;
    private Intent started;
    private ServiceController<PeakReminderService> controller;
    private final SharedPreferences prefs = prefs(PeakReminderService.PREFS);
    private final NotificationManager notifications =
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Override
    String config() throws Exception {
        tariff = File.createTempFile("relay", ".json");
        tariff.deleteOnExit();
        writeTariff(true);
        return tariff.getPath();
    }

    private void writeTariff(boolean enabled) throws Exception {
        ZonedDateTime start = Instant.now().plus(10, ChronoUnit.MINUTES).atZone(BEIJING).truncatedTo(ChronoUnit.MINUTES);
        peakAt = start.toInstant().toEpochMilli();
        JSONObject c = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/relay.json")), StandardCharsets.UTF_8));
        c.put("costMeter", new JSONObject().put("enabled", enabled).put("leadMinutes", 15)
            .put("peaks", new JSONArray().put(start.toLocalTime() + "-" + start.plusHours(1).toLocalTime())));
        Files.write(tariff.toPath(), c.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Turns the reminders on through the harness page, and starts the service as the system would. */
    private PeakReminderService start() throws Exception {
        Intent i = openHarness();
        HarnessActivity harness = Robolectric.buildActivity(HarnessActivity.class, i).setup().get();
        bridge(webView(harness)).setPeakReminders(true, sessionToken(i));
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return run();
    }

    private PeakReminderService run() {
        controller = Robolectric.buildService(PeakReminderService.class, started).create().startCommand(0, 1);
        runChecks(0);
        return controller.get();
    }

    /** Lets the service's check loop run until idle, the given seconds on. */
    private static void runChecks(long seconds) {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if ("DshPeakReminders".equals(l.getThread().getName()) && l.getThread().isAlive()) {
                shadowOf(l).idleFor(Duration.ofSeconds(seconds));
            }
        }
    }

    private Notification shown(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }

    private static String text(Notification n) { return n.extras.getString(Notification.EXTRA_TEXT); }

    @After
    public void stopService() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void showsThePhaseAndAlertsOncePerChange() throws Exception {
        start();
        assertEquals("ready", prefs.getString("status", ""));
        assertEquals("DSH Remote · 当前谷时", title(shown(8810)));
        assertEquals("规则来自 dsh-cost-meter", text(shown(8810)));
        Notification alert = shown(8811);
        assertEquals("DSH Remote · 即将进入峰时", title(alert));
        String at = DateTimeFormatter.ofPattern("MM-dd HH:mm").format(Instant.ofEpochMilli(peakAt).atZone(BEIJING));
        assertEquals(at + "（北京时间）· dsh-cost-meter", text(alert));

        notifications.cancel(8811);
        runChecks(30);
        assertNull(shown(8811));
    }

    @Test
    public void wrongTokenGoesOfflineAndKeepsTheSchedule() throws Exception {
        start();
        String schedule = prefs.getString("schedule", "");
        prefs.edit().putString("token", "wrong").apply();
        controller.startCommand(0, 2);
        runChecks(0);
        assertEquals("offline", prefs.getString("status", ""));
        assertEquals(schedule, prefs.getString("schedule", ""));
        assertEquals("dsh-cost-meter · 离线，使用有效缓存规则", text(shown(8810)));
    }

    @Test
    public void disabledCostMeterIsStoredAndFiresNothing() throws Exception {
        writeTariff(false);
        start();
        assertEquals("plugin-disabled", prefs.getString("status", ""));
        assertEquals("dsh-cost-meter 已关闭峰谷提醒", text(shown(8810)));
        assertNull(shown(8811));
    }

    @Test
    public void storeScheduleRejectsOutOfRangeAndClearsWhenUnavailable() throws Exception {
        long now = System.currentTimeMillis();
        assertTrue(PeakReminderService.storeSchedule(prefs, relay.schedule(now)));
        String kept = prefs.getString("schedule", "");
        assertFalse(PeakReminderService.storeSchedule(prefs, relay.schedule(now - 2 * 86_400_000L)));
        JSONObject lateNotice = relay.schedule(now);
        lateNotice.getJSONArray("events").getJSONObject(0).put("notifyAt", peakAt - 31 * 60_000L);
        assertFalse(PeakReminderService.storeSchedule(prefs, lateNotice));
        assertEquals(kept, prefs.getString("schedule", ""));
        assertEquals("ready", prefs.getString("status", ""));

        assertFalse(PeakReminderService.storeSchedule(prefs, relay.schedule(now).put("available", false)));
        assertFalse(prefs.contains("schedule"));
        assertEquals("plugin-unavailable", prefs.getString("status", ""));
    }

    @Test
    public void stopsWhenTurnedOffOrTimedOut() throws Exception {
        PeakReminderService service = start();
        prefs.edit().putBoolean("enabled", false).apply();
        runChecks(30);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();

        prefs.edit().putBoolean("enabled", true).apply();
        service = run();
        assertTrue(PeakReminderService.isRunning());
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertEquals("system-timeout", prefs.getString("status", ""));
        assertFalse(PeakReminderService.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
