package com.cysabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.cysabex.stub.RelayStub;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the relay stand-in in-process and launches the app against it. */
abstract class RelayTest {
    static final String EMAIL = "demo@example.com";
    RelayStub relay;

    String config() throws Exception { return "stubs/relay.json"; }

    @Before
    public void startRelay() throws Exception {
        relay = new RelayStub(0, config());
    }

    @After
    public void stopRelay() {
        relay.stop();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Launches the app with the relay's address already set, as after the first launch. */
    MainActivity launch() {
        prefs("dsh-client").edit().putString("base", relay.base()).apply();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What the app would send; returns the answer's body (or its error body). */
    String call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : relay.base() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        boolean ok = c.getResponseCode() < 400;
        try (Scanner s = new Scanner(ok ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Logged in through the login screen, on the device list. */
    MainActivity loggedIn() throws Exception {
        account(EMAIL, "password1", "Demo");
        MainActivity a = launch();
        Ui.type(a, EMAIL, "password1");
        Ui.click(a, "登录");
        Ui.waitFor(a, "选择服务端");
        return a;
    }

    /** Picks the bound device; returns the intent that starts HarnessActivity. */
    Intent openHarness() throws Exception {
        MainActivity a = loggedIn();
        Ui.click(a, "家里的 DSH");
        Ui.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static WebView webView(HarnessActivity harness) {
        return (WebView) Ui.views(harness).stream().filter(v -> v instanceof WebView).findFirst().get();
    }

    static HarnessActivity.Bridge bridge(WebView web) {
        return (HarnessActivity.Bridge) shadowOf(web).getJavascriptInterface("DshApp");
    }

    /** What the server's page hands to DshApp: the session token it holds. */
    String sessionToken(Intent harness) throws Exception {
        String page = call("GET", harness.getStringExtra("link"), null, null);
        return page.replaceAll("(?s).*var token = \"([0-9a-f]+)\".*", "$1");
    }

    /** A registered, verified account, made through the relay's own calls. */
    void account(String email, String password, String name) throws Exception {
        call("POST", "/api/register", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"name\":\"" + name + "\"}", null);
        call("POST", "/api/verify-email", "{\"email\":\"" + email + "\",\"code\":\"" + relay.codeFor(email) + "\"}", null);
    }
}
