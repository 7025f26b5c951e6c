/*
 * Runs a foreground service that polls a host for a peak-reminder schedule, caches it in shared
 * preferences, and posts alerts from it. restoreIfEnabled starts the service, and onStartCommand
 * puts it in the foreground and posts the check runnable to a dedicated handler thread. Each check
 * pass fetches at most every five minutes through refresh and storeSchedule, then redraws the
 * ongoing notification and runs deliver, repeating every thirty seconds. The class-level lock is
 * shared by restoreIfEnabled, the schedule store in refresh, updateForeground and deliver. The
 * stopped and connection fields let onDestroy halt the loop and abort a pending request.
 */
package com.cysabex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeakReminderService extends Service {
    private static final String FOREGROUND_CHANNEL = "dsh_remote_peak_receiver";
    private static final String ALERT_CHANNEL = "dsh_remote_peak_events";
    static final String PREFS = "dsh_remote_peak";
    private static final int FOREGROUND_ID = 8810;
    /**
     * Static, so restoreIfEnabled can tell whether a live instance already holds the foreground.
     * onStartCommand sets it; a failed start, a timeout and destruction clear it.
     */
    private static volatile boolean running = false;
    /**
     * Holds the elapsedRealtime of a start request that onStartCommand has not yet confirmed; 0
     * means none is pending.
     */
    private static long startingAt = 0;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Volatile so that onDestroy, running on another thread, can disconnect a request blocked on
     * the handler thread.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean stopped = false;
    /**
     * Wall-clock time of the next allowed fetch; 0 forces a fetch on the next pass.
     */
    private long nextFetchAt = 0;
    /**
     * Holds the text currently shown on the ongoing notification, so updateForeground can skip
     * identical redraws.
     */
    private String foregroundTitle = "";
    private String foregroundBody = "";

    public static boolean isRunning() { return running; }

    /**
     * Returns false without starting anything when the service is disabled or base or token is
     * empty. Without refresh, a running service or a start less than ten seconds ago counts as
     * success. For example, startingAt=5000 and now=12000 gives 7000 < 10000, so no second intent
     * is sent. On O and later, startForegroundService obliges the service to call startForeground
     * promptly, which onStartCommand does.
     */
    public static synchronized boolean restoreIfEnabled(Context context, boolean refresh) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!prefs.getBoolean("enabled", false) || prefs.getString("base", "").isEmpty() ||
                prefs.getString("token", "").isEmpty()) return false;
        long now = SystemClock.elapsedRealtime();
        if (!refresh && (running || startingAt > 0 && now - startingAt < 10_000)) return true;
        startingAt = now;
        try {
            Intent intent = new Intent(context, PeakReminderService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
            return true;
        } catch (RuntimeException ignored) {
            startingAt = 0;
            prefs.edit().putString("status", "start-failed").apply();
            return false;
        }
    }

    /**
     * Both channels exist before any notification is built, and creating a channel again with the
     * same id keeps its existing importance. The handler thread keeps network and preference work
     * off the main thread.
     */
    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(
                    FOREGROUND_CHANNEL, "峰谷提醒后台接收", NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(
                    ALERT_CHANNEL, "峰谷计费提醒", NotificationManager.IMPORTANCE_HIGH));
        }
        thread = new HandlerThread("DshPeakReminders");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Tapping any notification reopens MainActivity. Because every call uses the same request code
     * and FLAG_UPDATE_CURRENT, they all share one PendingIntent. Ongoing notifications alert once
     * and hide their time; alerts show their time and dismiss on tap.
     */
    private Notification notification(String channelId, String title, String body, boolean ongoing) {
        Intent intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, FOREGROUND_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channelId) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title)
                .setContentText(body).setContentIntent(pending).setOngoing(ongoing)
                .setAutoCancel(!ongoing).setOnlyAlertOnce(ongoing).setShowWhen(!ongoing)
                .build();
    }

    /**
     * Each start command re-enters the foreground with fresh text, resets the fetch timer, and
     * runs one immediate check pass. A disabled service stops at once and asks not to be
     * restarted.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!prefs.getBoolean("enabled", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            String[] content = foregroundContent(prefs, System.currentTimeMillis());
            foregroundTitle = content[0];
            foregroundBody = content[1];
            Notification foreground = notification(FOREGROUND_CHANNEL,
                    foregroundTitle, foregroundBody, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(FOREGROUND_ID, foreground,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(FOREGROUND_ID, foreground);
            }
            running = true;
            stopped = false;
            startingAt = 0;
            nextFetchAt = 0;
            // Removing all pending callbacks before posting means a repeated start does not leave
            // two loops running.
            handler.removeCallbacksAndMessages(null);
            handler.post(check);
            return START_STICKY;
        } catch (RuntimeException ignored) {
            prefs.edit().putString("status", "start-failed").apply();
            running = false;
            startingAt = 0;
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Builds the title and body of the ongoing notification from the cached schedule. With no
     * schedule, disabled rules, an expired validUntil or missing phase data, the title stays
     * unknown and the body names the reason. An exception while reading transitions leaves the
     * unknown title and the default body.
     */
    private String[] foregroundContent(SharedPreferences prefs, long now) {
        String title = "峰谷状态未知";
        String body = "等待同步 dsh-cost-meter 规则";
        try {
            JSONObject schedule = new JSONObject(prefs.getString("schedule", "{}"));
            if (!schedule.optBoolean("enabled")) {
                if ("plugin-disabled".equals(prefs.getString("status", ""))) body = "dsh-cost-meter 已关闭峰谷提醒";
                else if ("plugin-unavailable".equals(prefs.getString("status", ""))) body = "dsh-cost-meter 规则暂不可用";
            } else if (schedule.optLong("validUntil", 0) < now) {
                body = "规则已过期，等待主机同步";
            } else {
                JSONObject phase = schedule.optJSONObject("phase");
                JSONArray transitionsJson = phase == null ? null :
                        phase.optJSONArray("transitions");
                // Phase data needs a boolean intoPeak and at most 512 transitions, the same cap
                // that phaseAt enforces.
                if (phase == null || !(phase.opt("intoPeak") instanceof Boolean) || transitionsJson == null ||
                        transitionsJson.length() > 512) {
                    body = "主机尚未提供当前峰谷状态，请更新 Remote 插件";
                } else {
                    long[] times = new long[transitionsJson.length()];
                    boolean[] peaks = new boolean[times.length];
                    for (int i = 0; i < times.length; i += 1) {
                        JSONObject item = transitionsJson.getJSONObject(i);
                        // A check with instanceof means a string such as "true" aborts to the
                        // unknown state instead of being coerced by getBoolean.
                        if (!(item.opt("intoPeak") instanceof Boolean)) throw new Exception("phase");
                        times[i] = item.getLong("at");
                        peaks[i] = item.getBoolean("intoPeak");
                    }
                    int phaseState = PeakReminderPolicy.phaseAt(now, schedule.optLong("generatedAt"),
                            schedule.optLong("validUntil"), phase.getBoolean("intoPeak"), times, peaks);
                    title = PeakReminderPolicy.phaseLabel(phaseState);
                    // The body changes only for a known phase, 0 or 1. When phaseAt returns -1,
                    // the default waiting text stays.
                    if (phaseState >= 0) body = "offline".equals(prefs.getString("status", ""))
                            ? "dsh-cost-meter · 离线，使用有效缓存规则"
                            : "规则来自 dsh-cost-meter";
                }
            }
        } catch (Exception ignored) {
            // Keep the unknown state when the cached schedule is malformed.
        }
        return new String[]{"DSH Remote · " + title, body};
    }

    /**
     * Posts a new ongoing notification only when its text has changed. The cached text is updated
     * only after notify succeeds, so a failed post is retried on the next pass.
     */
    private void updateForeground(SharedPreferences prefs, long now) {
        synchronized (PeakReminderService.class) {
            if (stopped || !prefs.getBoolean("enabled", false)) return;
            String[] content = foregroundContent(prefs, now);
            if (content[0].equals(foregroundTitle) && content[1].equals(foregroundBody)) return;
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null) return;
            try {
                manager.notify(FOREGROUND_ID, notification(FOREGROUND_CHANNEL, content[0], content[1], true));
                foregroundTitle = content[0];
                foregroundBody = content[1];
            } catch (RuntimeException ignored) {
                // Notification refresh is best-effort.
            }
        }
    }

    /**
     * One pass of the polling loop on the handler thread. Fetches are throttled to once every five
     * minutes: a pass at 10:00:00 sets nextFetchAt to 10:05:00, so the passes before then only
     * redraw and deliver.
     */
    private final Runnable check = new Runnable() {
        @Override public void run() {
            if (stopped) return;
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            if (!prefs.getBoolean("enabled", false)) {
                stopSelf();
                return;
            }
            long now = System.currentTimeMillis();
            if (now >= nextFetchAt) {
                // Advancing nextFetchAt before the fetch means a failing host is retried only
                // after five minutes, not on every pass.
                nextFetchAt = now + 300_000;
                refresh(prefs);
            }
            // onDestroy may have run during the blocking fetch, so the pass stops here before
            // touching notifications.
            if (stopped) return;
            // Time is read again because the fetch can block for several seconds.
            long renderNow = System.currentTimeMillis();
            updateForeground(prefs, renderNow);
            deliver(prefs, renderNow);
            // A start command during the fetch has already queued another pass; drop it so one
            // loop remains. Its nextFetchAt = 0 still forces the fetch on the next pass.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 30_000);
        }
    };

    /**
     * Fetches the schedule using the stored base and token and passes the parsed JSON to
     * storeSchedule. Any non-200 response, including an unfollowed redirect, an oversized body or
     * a parse error marks the status offline. This happens only if the service is still running
     * and the credentials are unchanged, so a stale request cannot overwrite state that belongs to
     * new settings.
     */
    private void refresh(SharedPreferences prefs) {
        String base = prefs.getString("base", "");
        String token = prefs.getString("token", "");
        HttpURLConnection current = null;
        try {
            // Stripping trailing slashes makes a base with or without a final slash produce the
            // same path.
            URL url = new URL(base.replaceAll("/+$", "") + "/remote/api/insights/peak-reminders");
            // Schemes other than http and https are rejected before any connection is opened.
            if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) throw new Exception("scheme");
            current = (HttpURLConnection) url.openConnection();
            // The connection is published before any blocking call, so onDestroy can disconnect it
            // and unblock this thread.
            connection = current;
            current.setInstanceFollowRedirects(false);
            current.setConnectTimeout(10_000);
            current.setReadTimeout(10_000);
            current.setRequestProperty("Authorization", "Bearer " + token);
            current.setRequestProperty("X-Dsh-Remote-Client", "app");
            current.setRequestProperty("X-Dsh-Remote-Client-Id", prefs.getString("client_id", ""));
            if (current.getResponseCode() != 200) throw new Exception("http");
            byte[] bytes;
            try (InputStream input = current.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4_096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is checked before writing, which caps the body at 131072 bytes. For
                    // example, 130000 buffered bytes plus a 4096-byte read gives 134096, which
                    // aborts the fetch.
                    if (output.size() + read > 131_072) throw new Exception("large");
                    output.write(buffer, 0, read);
                }
                bytes = output.toByteArray();
            }
            JSONObject data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // Base and token are re-read under the lock, so a result is dropped if the settings
            // changed while the request was in flight.
            synchronized (PeakReminderService.class) {
                if (stopped || !base.equals(prefs.getString("base", "")) ||
                        !token.equals(prefs.getString("token", ""))) return;
                storeSchedule(prefs, data);
            }
        } catch (Exception ignored) {
            if (!stopped && base.equals(prefs.getString("base", "")) &&
                    token.equals(prefs.getString("token", ""))) {
                prefs.edit().putString("status", "offline").apply();
            }
        } finally {
            if (current != null) current.disconnect();
            // connection is cleared only if it still refers to this request.
            if (connection == current) connection = null;
        }
    }

    /**
     * A response that is not ok, not schema 1, not from dsh-cost-meter or not available removes
     * the cached schedule and records plugin-unavailable. Failing any later check returns false
     * and leaves the previous cache and status as they were. Phase transitions are not checked
     * here; foregroundContent and phaseAt reject bad ones when rendering.
     */
    static boolean storeSchedule(SharedPreferences prefs, JSONObject data) {
        long now = System.currentTimeMillis();
        long generatedAt = data.optLong("generatedAt", 0);
        long validUntil = data.optLong("validUntil", 0);
        JSONArray events = data.optJSONArray("events");
        if (!data.optBoolean("ok") || data.optInt("schema") != 1 ||
                !"dsh-cost-meter".equals(data.optString("source")) || !data.optBoolean("available")) {
            prefs.edit().remove("schedule").putString("status", "plugin-unavailable").apply();
            return false;
        }
        // generatedAt must lie between one day ago and five minutes ahead. validUntil must be in
        // the future and at most eight days after generatedAt. The schedule may hold at most 64
        // events.
        if (generatedAt > now + 300_000 || generatedAt < now - 86_400_000L ||
                validUntil <= now || validUntil > generatedAt + 8 * 86_400_000L ||
                events == null || events.length() > 64) return false;
        // Each event must fall inside the window, and its notifyAt may be at most thirty minutes
        // before at, matching isDue. For example, notifyAt = at - 1800000 passes, but at - 1800001
        // fails.
        for (int i = 0; i < events.length(); i += 1) {
            JSONObject event = events.optJSONObject(i);
            if (event == null || event.optLong("at", 0) <= 0 ||
                    event.optLong("at", 0) > validUntil || !event.has("intoPeak") ||
                    event.optLong("notifyAt", 0) <= 0 ||
                    event.optLong("notifyAt", 0) > event.optLong("at", 0) ||
                    event.optLong("at", 0) - event.optLong("notifyAt", 0) >
                            PeakReminderPolicy.LATE_GRACE_MS) return false;
        }
        // A schedule with rules disabled is still stored, with status plugin-disabled, so
        // foregroundContent can explain why no phase is shown.
        prefs.edit().putString("schedule", data.toString())
                .putLong("last_sync_at", now)
                .putString("status", data.optBoolean("enabled") ? "ready" : "plugin-disabled")
                .apply();
        return true;
    }

    /**
     * Posts an alert for each cached event that isDue accepts. last_fired_at is written after each
     * alert and read again for the next event, so once one event fires, any later-listed event
     * with an equal or earlier at is skipped.
     */
    private void deliver(SharedPreferences prefs, long now) {
        synchronized (PeakReminderService.class) {
            if (stopped || !prefs.getBoolean("enabled", false)) return;
            try {
                JSONObject schedule = new JSONObject(prefs.getString("schedule", "{}"));
                if (!schedule.optBoolean("enabled")) return;
                JSONArray events = schedule.optJSONArray("events");
                if (events == null) return;
                for (int i = 0; i < events.length(); i += 1) {
                    JSONObject event = events.optJSONObject(i);
                    if (event == null) continue;
                    long at = event.optLong("at");
                    long notifyAt = event.optLong("notifyAt");
                    if (!PeakReminderPolicy.isDue(now, notifyAt, at, schedule.optLong("validUntil"),
                            prefs.getLong("last_fired_at", 0))) continue;
                    NotificationManager manager = getSystemService(NotificationManager.class);
                    // When notifications are blocked, the pass ends without recording
                    // last_fired_at. The event can still fire within its grace window once
                    // notifications are allowed again.
                    if (manager == null || !manager.areNotificationsEnabled()) return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel alert = manager.getNotificationChannel(ALERT_CHANNEL);
                        // A muted alert channel is treated the same way as blocked notifications.
                        if (alert != null && alert.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
                    }
                    // The time is formatted in Asia/Shanghai whatever the device zone is, to match
                    // the zone named in the body text.
                    SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
                    format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                    boolean peak = event.optBoolean("intoPeak");
                    // Peak and off-peak alerts use separate ids, so a new alert replaces the
                    // previous one of the same kind. The wording depends on whether now is still
                    // before at.
                    manager.notify(peak ? 8811 : 8812,
                            notification(ALERT_CHANNEL, "DSH Remote · " + (now < at ? "即将进入" : "已进入") + (peak ? "峰时" : "谷时"),
                                    format.format(new Date(at)) + "（北京时间）· dsh-cost-meter", false));
                    prefs.edit().putLong("last_fired_at", at).apply();
                }
            } catch (Exception ignored) {
                // Ignore a malformed cached schedule instead of crashing the receiver.
            }
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Called when the system's time limit for this foreground type runs out. Setting stopped halts
     * the loop, and system-timeout is recorded before the service leaves the foreground.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        stopped = true;
        running = false;
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("status", "system-timeout").apply();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Setting stopped first makes a running pass bail out. Queued passes are then removed, and an
     * in-flight request is disconnected to unblock the handler thread before its looper quits.
     */
    @Override public void onDestroy() {
        stopped = true;
        running = false;
        startingAt = 0;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
        if (thread != null) thread.quitSafely();
        super.onDestroy();
    }
}
