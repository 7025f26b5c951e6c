package com.cysabex.app;

import android.content.Context;
import android.content.SharedPreferences;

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
    RelayStub relay;

    String config() { return "stubs/relay.json"; }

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

    /** A registered, verified account, made through the relay's own calls. */
    void account(String email, String password, String name) throws Exception {
        call("POST", "/api/register", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"name\":\"" + name + "\"}", null);
        call("POST", "/api/verify-email", "{\"email\":\"" + email + "\",\"code\":\"" + relay.codeFor(email) + "\"}", null);
    }
}
