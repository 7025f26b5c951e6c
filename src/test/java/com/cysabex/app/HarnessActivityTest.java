package com.cysabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HarnessActivityTest extends RelayTest {
    private HarnessActivity harness;
    private WebView web;

    private Intent start() throws Exception {
        Intent i = openHarness();
        harness = Robolectric.buildActivity(HarnessActivity.class, i).setup().get();
        web = webView(harness);
        return i;
    }

    @Test
    public void loadsTheLinkAndShowsTheTitle() throws Exception {
        Intent i = start();
        assertEquals(i.getStringExtra("link"), shadowOf(web).getLastLoadedUrl());
        assertEquals("Demo · " + i.getStringExtra("device"), harness.getTitle().toString());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void pageSwitchesRemindersAndReadsTheirStatus() throws Exception {
        Intent i = start();
        String token = sessionToken(i);
        HarnessActivity.Bridge app = bridge(web);

        assertTrue(app.setPeakReminders(true, token));
        assertTrue(prefs(PeakReminderService.PREFS).getBoolean("enabled", false));
        assertEquals(relay.root(), prefs(PeakReminderService.PREFS).getString("base", ""));
        assertEquals(token, prefs(PeakReminderService.PREFS).getString("token", ""));
        assertFalse(prefs(PeakReminderService.PREFS).getString("client_id", "").isEmpty());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PeakReminderService.class.getName(), started.getComponent().getClassName());

        PeakReminderService service = Robolectric.buildService(PeakReminderService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        Ui.waitUntil(() -> "ready".equals(prefs(PeakReminderService.PREFS).getString("status", "")));
        JSONObject status = new JSONObject(app.peakReminderStatus());
        assertTrue(status.getBoolean("enabled"));
        assertTrue(status.getBoolean("running"));
        assertEquals("ready", status.getString("status"));
        assertTrue(status.getLong("last_sync_at") > 0);

        assertFalse(app.setPeakReminders(false, null));
        assertFalse(prefs(PeakReminderService.PREFS).getBoolean("enabled", true));
        assertFalse(prefs(PeakReminderService.PREFS).contains("token"));
        assertEquals(PeakReminderService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.onDestroy();
    }
}
