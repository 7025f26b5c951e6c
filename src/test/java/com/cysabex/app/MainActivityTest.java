package com.cysabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.cysabex.stub.RelayStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends RelayTest {
    private static boolean toasted(String start) {
        String t = ShadowToast.getTextOfLatestToast();
        return t != null && t.startsWith(start);
    }

    @Test
    public void logInRememberedOrNotAndWrongPasswordReturnsToLogin() throws Exception {
        loggedIn();
        assertEquals(EMAIL, prefs("dsh-client").getString("email", ""));
        assertEquals("password1", prefs("dsh-client").getString("password", ""));

        MainActivity a = launch();
        Ui.waitFor(a, "选择服务端");
        Ui.click(a, "退出登录");
        Ui.type(a, EMAIL, "password1");
        Ui.text(a, "在本机记住").performClick();
        Ui.click(a, "登录");
        Ui.waitFor(a, "选择服务端");
        assertNull(prefs("dsh-client").getString("password", null));

        Ui.click(a, "退出登录");
        Ui.type(a, EMAIL, "wrong-password");
        Ui.click(a, "登录");
        Ui.waitUntil(() -> toasted("登录失败：401"));
        assertNotNull(Ui.text(a, "注册新账号"));
    }

    @Test
    public void silentLoginOnLaunchWithSavedAccount() throws Exception {
        account(EMAIL, "password1", "Demo");
        prefs("dsh-client").edit().putString("email", EMAIL).putString("password", "password1").apply();
        MainActivity a = launch();
        Ui.waitFor(a, "选择服务端");

        relay.stop();
        MainActivity down = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(down, "注册新账号");
        assertTrue(toasted("登录失败："));
    }

    @Test
    public void clearSavedAccount() throws Exception {
        prefs("dsh-client").edit().putString("email", EMAIL).apply();
        MainActivity a = launch();
        assertEquals(EMAIL, Ui.fields(a).get(0).getText().toString());
        Ui.click(a, "清除保存的账号");
        assertEquals("已清除", ShadowToast.getTextOfLatestToast());
        assertEquals("", Ui.fields(a).get(0).getText().toString());
        assertFalse(prefs("dsh-client").contains("email"));
    }

    @Test
    public void registerVerifyAndResend() throws Exception {
        MainActivity a = launch();
        Ui.click(a, "注册新账号");
        Ui.type(a, "new@example.com", "short", "New");
        Ui.click(a, "注册并登录");
        assertEquals("密码至少 8 位", ShadowToast.getTextOfLatestToast());
        Ui.type(a, null, "password1");
        Ui.click(a, "注册并登录");
        Ui.waitFor(a, "邮箱验证");

        String first = relay.codeFor("new@example.com");
        Ui.click(a, "重新发送");
        Ui.waitUntil(() -> toasted("验证码已重新发送"));
        Ui.type(a, first);
        Ui.click(a, "验证并登录");
        Ui.waitUntil(() -> toasted("验证失败：400"));
        Ui.type(a, relay.codeFor("new@example.com"));
        Ui.click(a, "验证并登录");
        Ui.waitFor(a, "选择服务端");
    }

    @Test
    public void changeServerByLongPress() throws Exception {
        MainActivity a = launch();
        Ui.text(a, "服务器：").performLongClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = Ui.fieldsOf(d.getWindow().getDecorView()).get(0);
        assertEquals(relay.base(), input.getText().toString());
        input.setText("http://other/_cysabex/");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertNotNull(Ui.text(a, "服务器：http://other/_cysabex（长按修改）"));
        assertEquals("http://other/_cysabex", prefs("dsh-client").getString("base", ""));
    }

    @Test
    public void deviceListRefreshAndLogOut() throws Exception {
        MainActivity a = loggedIn();
        assertNotNull(Ui.text(a, "家里的 DSH  · 已授权  · 在线\nhome.lan"));
        assertNotNull(Ui.text(a, "办公室 DSH  · 需申请  · 离线"));
        TextView before = Ui.text(a, "家里的 DSH");
        Ui.click(a, "刷新");
        Ui.waitUntil(() -> Ui.text(a, "家里的 DSH") != null && Ui.text(a, "家里的 DSH") != before);
        Ui.click(a, "退出登录");
        assertNotNull(Ui.text(a, "注册新账号"));
        assertFalse(prefs("dsh-client").contains("password"));
    }

    @Test
    public void requestAccessToUnboundDevice() throws Exception {
        MainActivity a = loggedIn();
        Ui.click(a, "办公室 DSH");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitUntil(() -> toasted("申请已提交"));
    }

    @Test
    public void openBoundDeviceStartsHarness() throws Exception {
        Intent i = openHarness();
        assertEquals(HarnessActivity.class.getName(), i.getComponent().getClassName());
        Uri link = Uri.parse(i.getStringExtra("link"));
        assertTrue(link.toString().startsWith(relay.base() + "/go?lt="));
        assertEquals("android", link.getQueryParameter("c"));
        assertEquals(i.getStringExtra("device"), link.getQueryParameter("d"));
        assertEquals(relay.root(), i.getStringExtra("entry"));
        assertEquals("Demo", i.getStringExtra("name"));
        assertTrue(call("GET", link.toString(), null, null).contains("DshApp.setPeakReminders(true"));
    }

    @Test
    public void relayAtRootOpensHarnessWithItsAddress() throws Exception {
        relay.stop();
        relay = new RelayStub(0, config(), "");
        assertEquals(relay.root(), openHarness().getStringExtra("entry"));
    }

    @Test
    public void crashLeavesCrashTxt() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        MainActivity a = launch();
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (Throwable rethrown) {
            // The previous handler may rethrow; the log is written first.
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        File crash = new File(a.getExternalFilesDir(null), "crash.txt");
        assertTrue(new String(Files.readAllBytes(crash.toPath()), "UTF-8").contains("IllegalStateException: boom"));
    }
}
