/*
 * Runs the whole client flow on one screen built in code: a fixed title and progress bar, with a
 * body area below that each screen clears and refills. On start, a saved relay address leads to a
 * silent login with stored credentials; without one, the server setup form comes first. A login
 * leads to loading the device list, and picking an authorised device leads to requesting a ticket
 * and opening HarnessActivity with a link built from it. Every network call runs on a new thread
 * and posts view changes back to the UI thread. The fields base, token and account hold the state
 * shared between these steps, and request() builds every URL from base.
 */
package com.cysabex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 入口 Activity：登录、注册、选择服务端，再由 HarnessActivity
 * 用一张登录票据把选中的那台服务端打开。
 */
public class MainActivity extends Activity {
    /**
     * All settings live in one private preferences file, under the four keys below for the relay
     * address, email, password and remember flag.
     */
    private static final String PREFS = "dsh-client";
    private static final String KEY_BASE = "base";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_REMEMBER = "remember";

    /**
     * Relay address without a trailing slash when entered through the setup screen or the dialog.
     * Every request URL and the harness link append a path to it, so an empty value sends onCreate
     * to the setup screen.
     */
    private String base;
    /**
     * Access token from the last login. get() always sends it, and the device request and ticket
     * calls pass it as the bearer. Logout, a server change and a 401 on the device list set it to
     * null.
     */
    private String token;
    /**
     * Account object from the login response, possibly null; only its name is read, when opening
     * the harness.
     */
    private JSONObject account;
    private SharedPreferences prefs;
    /**
     * Vertical container whose first two children are the title and the progress bar. clearBody
     * and the empty-page checks in doLogin and loadDevices rely on that count of two.
     */
    private LinearLayout root;
    private TextView title;
    private ProgressBar busy;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Installed before the rest of setup, so a crash during setup is also written to the crash
        // file.
        installCrashLogger();
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        base = prefs.getString(KEY_BASE, "");
        PeakReminderService.restoreIfEnabled(this, false);

        buildShell();

        // With no saved relay there is nothing to log in against, so the setup form is shown;
        // otherwise stored credentials are tried without user input.
        if (base == null || base.length() == 0) {
            showServerSetup();
        } else {
            attemptSilentLogin();
        }
    }

    /** 搭好固定骨架：标题 + 加载圈 + 一个可换内容的区域。 */
    private void buildShell() {
        // The scroll view wraps root so long device lists and forms can scroll. setContentView
        // runs once here, and later screens only swap children of root.
        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);

        title = new TextView(this);
        title.setTextSize(20);
        title.setGravity(Gravity.START);
        title.setText("DSH 连接");
        title.setPadding(0, 0, 0, dp(12));
        root.addView(title);

        busy = new ProgressBar(this);
        busy.setVisibility(View.GONE);
        root.addView(busy);

        setContentView(scroll);
    }

    /** 清掉标题和加载圈之外的内容，重新填充。 */
    private void clearBody() {
        // Removes children from the end until only indices 0 and 1 remain, which are the title and
        // progress bar added in buildShell. Adding anything to root before them would make this
        // remove the wrong views.
        while (root.getChildCount() > 2) {
            root.removeViewAt(root.getChildCount() - 1);
        }
    }

    private void ui(Runnable r) { runOnUiThread(r); }

    /**
     * 全局未捕获异常兜底：发生闪退前，把堆栈写进应用外部目录的 crash.txt，
     * 再交给原来的处理器。
     */
    private void installCrashLogger() {
        // The previous default handler is captured so it still runs after the trace is written.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    File dir = getExternalFilesDir(null);
                    // PrintWriter truncates an existing file, so each crash overwrites the last
                    // one and only the latest trace is kept, headed by the time it happened.
                    File f = new File(dir, "crash.txt");
                    PrintWriter w = new PrintWriter(f, "UTF-8");
                    w.println(new Date().toString());
                    e.printStackTrace(w);
                    w.close();
                } catch (Throwable ignore) {}
                // Passing the exception on lets the earlier handler finish the crash as it would
                // have without this logger; any failure while writing was swallowed above, so this
                // line is always reached.
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    /**
     * Callable from worker threads, because the visibility change is posted to the UI thread.
     */
    private void showBusy(final boolean on) {
        runOnUiThread(new Runnable() { public void run() {
            busy.setVisibility(on ? View.VISIBLE : View.GONE);
        }});
    }

    private TextView label(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(13);
        t.setPadding(0, dp(10), 0, dp(4));
        return t;
    }

    private EditText field(String hint, boolean password) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        // Only password fields get the masked text variation; other fields keep the default input
        // type.
        if (password) e.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return e;
    }

    private Button button(String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setOnClickListener(l);
        return b;
    }

    /**
     * Posts to the UI thread, so background threads can report errors directly.
     */
    private void toast(final String msg) {
        runOnUiThread(new Runnable() { public void run() {
            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
        }});
    }

    private int dp(int v) {
        // Multiplies by the screen density and truncates; for example 20 at density 2.75 gives 55
        // pixels.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    // ─── 登录 ──────────────────────────────────────────────────────────────────

    private void showLogin() {
        clearBody();
        title.setText("DSH 连接");

        final EditText email = field("邮箱", false);
        // Prefilled with the saved email if any. A login with remember unchecked removes only the
        // password, so an earlier email stays.
        email.setText(prefs.getString(KEY_EMAIL, ""));
        final EditText pass = field("密码", true);
        final CheckBox remember = new CheckBox(this);
        remember.setText("在本机记住");
        // Defaults to checked when no choice has been stored yet.
        remember.setChecked(prefs.getBoolean(KEY_REMEMBER, true));

        root.addView(label("邮箱"));
        root.addView(email);
        root.addView(label("密码"));
        root.addView(pass);
        root.addView(remember);

        Button go = button("登录", new View.OnClickListener() {
            public void onClick(View v) {
                String e = email.getText().toString().trim();
                String p = pass.getText().toString();
                if (e.length() == 0 || p.length() == 0) { toast("邮箱和密码不能为空"); return; }
                // The remember choice is stored before the request, so it is kept even if the
                // login fails.
                prefs.edit().putBoolean(KEY_REMEMBER, remember.isChecked()).apply();
                doLogin(e, p, remember.isChecked());
            }
        });
        root.addView(go);

        Button reg = button("注册新账号", new View.OnClickListener() {
            public void onClick(View v) { showRegister(email.getText().toString().trim()); }
        });
        root.addView(reg);

        Button clear = button("清除保存的账号", new View.OnClickListener() {
            public void onClick(View v) {
                // Removing both keys stops the next launch from logging in silently; rebuilding
                // the page empties the email field.
                prefs.edit().remove(KEY_EMAIL).remove(KEY_PASSWORD).apply();
                toast("已清除");
                showLogin();
            }
        });
        root.addView(clear);

        TextView hint = new TextView(this);
        hint.setText("服务器：" + base + "（长按修改）");
        hint.setTextSize(11);
        hint.setPadding(0, dp(18), 0, 0);
        hint.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) { editServer(); return true; }
        });
        root.addView(hint);
    }

    private void showServerSetup() {
        clearBody();
        title.setText("设置服务器");
        TextView tip = new TextView(this);
        tip.setText("请输入中继地址，例如 http://主机/_cysabex");
        tip.setTextSize(13);
        root.addView(tip);
        final EditText input = field("http://主机/_cysabex", false);
        root.addView(label("服务器地址"));
        root.addView(input);
        Button save = button("保存", new View.OnClickListener() {
            public void onClick(View v) {
                String s = input.getText().toString().trim();
                if (s.length() == 0) { toast("请填写服务器地址"); return; }
                if (!s.startsWith("http")) {
                    toast("地址要以 http:// 或 https:// 开头");
                    return;
                }
                if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
                base = s;
                prefs.edit().putString(KEY_BASE, s).apply();
                showLogin();
            }
        });
        root.addView(save);
    }

    private void editServer() {
        final EditText input = field("http://主机/_cysabex", false);
        input.setText(base);
        new AlertDialog.Builder(this)
            .setTitle("服务器地址")
            .setView(input)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    String s = input.getText().toString().trim();
                    // An empty entry closes the dialog and leaves the current address unchanged.
                    if (s.length() > 0) {
                        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
                        base = s;
                        prefs.edit().putString(KEY_BASE, s).apply();
                        // The token was issued by the old relay, so it is dropped and the login
                        // page is shown for the new address.
                        token = null;
                        showLogin();
                    }
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    // ─── 注册 ──────────────────────────────────────────────────────────────────

    private void showRegister(String prefillEmail) {
        clearBody();
        title.setText("注册");
        final EditText email = field("邮箱", false);
        email.setText(prefillEmail);
        final EditText pass = field("密码（至少 8 位）", true);
        final EditText name = field("用户名（会显示在消息来源上）", false);

        root.addView(label("邮箱"));
        root.addView(email);
        root.addView(label("密码"));
        root.addView(pass);
        root.addView(label("用户名"));
        root.addView(name);

        Button go = button("注册并登录", new View.OnClickListener() {
            public void onClick(View v) {
                String e = email.getText().toString().trim();
                String p = pass.getText().toString();
                String n = name.getText().toString().trim();
                if (e.length() == 0 || p.length() == 0) { toast("邮箱和密码不能为空"); return; }
                if (n.length() == 0) { toast("请填写用户名"); return; }
                // Reached only after email, password and user name are all non-empty; a
                // seven-character password stops here.
                if (p.length() < 8) { toast("密码至少 8 位"); return; }
                doRegister(e, p, n);
            }
        });
        root.addView(go);

        Button back = button("返回登录", new View.OnClickListener() {
            public void onClick(View v) { showLogin(); }
        });
        root.addView(back);
    }

    // ─── 邮箱验证码 ────────────────────────────────────────────────────────────

    private void showCodeEntry(final String email, final String password) {
        clearBody();
        title.setText("邮箱验证");
        TextView tip = new TextView(this);
        tip.setText("验证码已发送到 " + email);
        root.addView(tip);

        // The hint says six digits, but only emptiness is checked here; the server judges the
        // code.
        final EditText code = field("6 位验证码", false);
        root.addView(label("验证码"));
        root.addView(code);

        Button go = button("验证并登录", new View.OnClickListener() {
            public void onClick(View v) {
                String c = code.getText().toString().trim();
                if (c.length() == 0) { toast("请输入验证码"); return; }
                // The password typed at registration is carried along so a successful verification
                // can log in straight away.
                doVerify(email, c, password);
            }
        });
        root.addView(go);

        Button resend = button("重新发送", new View.OnClickListener() {
            public void onClick(View v) { doResend(email); }
        });
        root.addView(resend);
    }

    // ─── 设备列表（登录后的主界面） ────────────────────────────────────────────

    private void showDevices(JSONArray devices) {
        clearBody();
        title.setText("选择服务端");

        // A null array covers a response with no devices field, since optJSONArray returns null
        // then.
        if (devices == null || devices.length() == 0) {
            TextView t = new TextView(this);
            t.setText("这台中继上还没有可用的 DSH 服务端。");
            root.addView(t);
        } else {
            for (int i = 0; i < devices.length(); i++) {
                final JSONObject d = devices.optJSONObject(i);
                // Entries that are not objects are skipped instead of failing the whole list.
                if (d == null) continue;
                String name = d.optString("device", "未命名");
                String host = d.optString("host", "");
                boolean online = d.optBoolean("online", false);
                boolean bound = d.optBoolean("bound", false);

                Button item = new Button(this);
                // Keeps device names and hosts in their own case instead of the button's default
                // capitals.
                item.setAllCaps(false);
                // The label is the name, then an authorised or needs-request mark, then an online
                // or offline mark, and the host on a second line only when non-empty.
                item.setText(name + (bound ? "  · 已授权" : "  · 需申请") + (online ? "  · 在线" : "  · 离线")
                    + (host.length() > 0 ? "\n" + host : ""));
                item.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { onDevicePicked(d); }
                });
                root.addView(item, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        Button refresh = button("刷新", new View.OnClickListener() {
            public void onClick(View v) { loadDevices(); }
        });
        root.addView(refresh);

        Button logout = button("退出登录", new View.OnClickListener() {
            public void onClick(View v) {
                // Logging out also forgets the saved credentials, so the next launch shows the
                // login page instead of logging in silently.
                prefs.edit().remove(KEY_EMAIL).remove(KEY_PASSWORD).apply();
                token = null;
                account = null;
                showLogin();
            }
        });
        root.addView(logout);
    }

    private void onDevicePicked(final JSONObject d) {
        boolean bound = d.optBoolean("bound", false);
        // Without a binding no ticket is requested; the user is asked first, and only the positive
        // button sends the binding request.
        if (!bound) {
            new AlertDialog.Builder(this)
                .setTitle("需要审批")
                .setMessage("你还没有 " + d.optString("device") + " 的访问权限。\n\n现在向管理员提交申请吗？")
                .setPositiveButton("提交申请", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface i, int w) { doRequestBinding(d); }
                })
                .setNegativeButton("取消", null)
                .show();
            return;
        }
        // 已授权：直接取一张登录票据，拼好入口地址，交给 HarnessActivity 打开。
        doRequestTicket(d);
    }

    private void openHarness(JSONObject device, String ticket) {
        String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        // Manufacturer and model can both be blank, leaving an empty trimmed string, so a generic
        // name is used.
        if (model.length() == 0) model = "Android";
        // 设备名最多保留 40 个字符。
        if (model.length() > 40) model = model.substring(0, 40);
        String entry = base + "/go?lt=" + ticket + "&c=android&d=" + Uri.encode(model);

        String accountName = "";
        // Stays empty when the login response carried no account object.
        if (account != null) accountName = account.optString("name", "");

        Intent i = new Intent(this, HarnessActivity.class);
        i.putExtra("link", entry);
        // 砍掉挂载路径 /_cysabex，得到中继根地址；地址里没有挂载路径时，它本身就是根地址。
        int mount = base.indexOf("/_cysabex");
        String origin = mount < 0 ? base : base.substring(0, mount);
        i.putExtra("entry", origin);
        i.putExtra("name", accountName);
        i.putExtra("device", model);
        startActivity(i);
    }

    // ─── 网络 ──────────────────────────────────────────────────────────────────

    private void attemptSilentLogin() {
        String e = prefs.getString(KEY_EMAIL, "");
        String p = prefs.getString(KEY_PASSWORD, "");
        // Both values must be present. After a login with remember unchecked, the email remains
        // but the password is gone, so this falls back to the login page.
        if (e == null || p == null || e.length() == 0 || p.length() == 0) {
            showLogin();
            return;
        }
        // Passes save as true because these values came from storage and should stay there.
        doLogin(e, p, true);
    }

    private void doLogin(final String email, final String password, final boolean save) {
        showBusy(true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email);
                    body.put("password", password);
                    // Login sends no bearer token. Any HTTP error arrives as an exception whose
                    // message starts with the status code.
                    JSONObject res = post("/api/login", body, null);
                    // A response without accessToken leaves an empty token, which request() then
                    // leaves out of the headers.
                    token = res.optString("accessToken", "");
                    account = res.optJSONObject("account");
                    if (save) {
                        prefs.edit().putString(KEY_EMAIL, email).putString(KEY_PASSWORD, password).apply();
                    } else {
                        prefs.edit().remove(KEY_PASSWORD).apply();
                    }
                    showBusy(false);
                    // Runs loadDevices from the UI thread; it starts its own worker thread.
                    ui(new Runnable() { public void run() { loadDevices(); } });
                } catch (Exception ex) {
                    showBusy(false);
                    // The message is built by request() as the status code, a space and the
                    // server's message, so searching it for 401 detects rejected credentials.
                    String msg = ex.getMessage();
                    toast("登录失败：" + msg);
                    // 凭据无效，或静默登录失败时页面还是空的：回到登录页重新输入。
                    final boolean denied = msg != null && msg.contains("401");
                    ui(new Runnable() { public void run() { if (denied || root.getChildCount() <= 2) showLogin(); } });
                }
            }
        }).start();
    }

    private void doRegister(final String email, final String password, final String name) {
        showBusy(true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email);
                    body.put("password", password);
                    body.put("name", name);
                    // The response body is not used; success only moves on to code entry with the
                    // same email and password.
                    post("/api/register", body, null);
                    showBusy(false);
                    runOnUiThread(new Runnable() { public void run() { showCodeEntry(email, password); } });
                } catch (Exception ex) {
                    showBusy(false);
                    toast("注册失败：" + ex.getMessage());
                }
            }
        }).start();
    }

    private void doVerify(final String email, final String code, final String password) {
        showBusy(true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email);
                    body.put("code", code);
                    post("/api/verify-email", body, null);
                    showBusy(false);
                    // Called from this worker thread. This works because doLogin starts its own
                    // thread and posts all of its view changes.
                    doLogin(email, password, true);
                } catch (Exception ex) {
                    showBusy(false);
                    toast("验证失败：" + ex.getMessage());
                }
            }
        }).start();
    }

    private void doResend(final String email) {
        // No busy indicator is shown while resending; only a toast reports the result.
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email);
                    post("/api/resend-code", body, null);
                    toast("验证码已重新发送");
                } catch (Exception ex) {
                    toast("发送失败：" + ex.getMessage());
                }
            }
        }).start();
    }

    private void loadDevices() {
        showBusy(true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // get() attaches whatever token is current, including none after a failed
                    // login.
                    JSONObject res = get("/api/devices/available");
                    final JSONArray list = res.optJSONArray("devices");
                    showBusy(false);
                    runOnUiThread(new Runnable() { public void run() { showDevices(list); } });
                } catch (Exception ex) {
                    showBusy(false);
                    String msg = ex.getMessage();
                    toast("获取设备列表失败：" + msg);
                    // A 401 means the token is no longer accepted, so it is cleared and the login
                    // page is shown.
                    if (msg != null && msg.contains("401")) {
                        token = null;
                        runOnUiThread(new Runnable() { public void run() { showLogin(); } });
                    } else {
                        // 静默登录后第一次取列表就失败时页面还是空的：给出登录页。
                        runOnUiThread(new Runnable() { public void run() { if (root.getChildCount() <= 2) showLogin(); } });
                    }
                }
            }
        }).start();
    }

    private void doRequestBinding(final JSONObject device) {
        showBusy(true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    // optString returns an empty string when the entry has no deviceId, and that
                    // empty value is sent as is.
                    body.put("deviceId", device.optString("deviceId"));
                    post("/api/devices/request", body, token);
                    showBusy(false);
                    // The list is not reloaded here; the device's bound flag only changes on a
                    // later refresh.
                    toast("申请已提交，管理员批准后重新打开本页即可。");
                } catch (Exception ex) {
                    showBusy(false);
                    toast("申请失败：" + ex.getMessage());
                }
            }
        }).start();
    }

    private void doRequestTicket(final JSONObject device) {
        showBusy(true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("deviceId", device.optString("deviceId"));
                    JSONObject res = post("/api/login-ticket", body, token);
                    final String ticket = res.optString("ticket", "");
                    showBusy(false);
                    // With no ticket the harness is not opened, and the flow stops with a toast.
                    if (ticket.length() == 0) {
                        toast("服务器没有返回票据");
                        return;
                    }
                    // Runs on the UI thread because openHarness starts an activity.
                    ui(new Runnable() { public void run() { openHarness(device, ticket); } });
                } catch (Exception ex) {
                    showBusy(false);
                    toast("获取票据失败：" + ex.getMessage());
                }
            }
        }).start();
    }

    private JSONObject get(String path) throws Exception {
        // GET requests always use the stored token, while post() takes the bearer as an argument
        // so login and registration can pass null.
        return request("GET", path, null, token);
    }

    private JSONObject post(String path, JSONObject body, String auth) throws Exception {
        return request("POST", path, body, auth);
    }

    private JSONObject request(String method, String path, JSONObject body, String auth) throws Exception {
        URL url = new URL(base + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        int code;
        String text;
        try {
            c.setRequestMethod(method);
            // The connection may take up to 15 seconds and each read up to 20. A timeout throws,
            // and callers report it through a toast.
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Accept", "application/json");
            // An empty or null token adds no Authorization header at all.
            if (auth != null && auth.length() > 0) c.setRequestProperty("Authorization", "Bearer " + auth);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                OutputStream os = c.getOutputStream();
                // The JSON body is sent as UTF-8 to match the declared content type.
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            // Reading the status code sends the request and waits for the response headers.
            code = c.getResponseCode();
            // For status 400 and above the body has to come from the error stream, because
            // getInputStream throws for those codes. The error stream can be null when there is no
            // body, so the text is then empty.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            text = is == null ? "" : read(is);
        } finally {
            // 超时或读写出错时也要断开，不留下打开的连接。
            c.disconnect();
        }
        // A JSON error body is reduced to its message field, then its error field, then the raw
        // text. For example, status 401 with body {"message":"bad password"} throws "401 bad
        // password", and callers look for 401 in that text.
        if (code >= 400) {
            try {
                JSONObject e = new JSONObject(text);
                text = e.optString("message", e.optString("error", text));
            } catch (Exception ignore) {}
            throw new Exception(code + " " + text);
        }
        // An empty successful body yields an empty object so callers can use opt methods; a body
        // that is not JSON throws.
        return text.length() == 0 ? new JSONObject() : new JSONObject(text);
    }

    private String read(InputStream is) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }
}
