package com.cysabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensServerSetupAndKeepsTheAddress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.cysabex.app", context.getPackageName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.cysabex.app");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(start, launch).setup().get();
        assertNotNull(Ui.text(a, "设置服务器"));

        Ui.click(a, "保存");
        assertEquals("请填写服务器地址", ShadowToast.getTextOfLatestToast());
        Ui.type(a, "ftp://host/_cysabex");
        Ui.click(a, "保存");
        assertEquals("地址要以 http:// 或 https:// 开头", ShadowToast.getTextOfLatestToast());

        Ui.type(a, "http://host/_cysabex/");
        Ui.click(a, "保存");
        assertNotNull(Ui.text(a, "服务器：http://host/_cysabex（长按修改）"));
        assertEquals("http://host/_cysabex",
            context.getSharedPreferences("dsh-client", Context.MODE_PRIVATE).getString("base", ""));
    }
}
