/*
 * Checks start-up through the manifest. The Application that Robolectric creates must be a CoreApp
 * exposed as CoreApp.instance, and ShadowsocksApp.instance must already be set. Resuming an
 * activity must print "appEnterResume" to standard output within 600 ms. A configuration change
 * must leave the "service-vpn" notification channel present.
 */
package com.github.shadowsocks.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CoreAppTest {

    // The README's start command: Android (Robolectric) creates CoreApp from the manifest.
    @Test
    public void startsFromManifestAndEntersResume() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CoreApp);
        assertSame(app, CoreApp.instance);
        assertNotNull(ShadowsocksApp.instance);

        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output goes to an autoflushing buffer so the message can be searched
        // afterwards.
        System.setOut(new PrintStream(out, true));
        try {
            Robolectric.buildActivity(Activity.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        } finally {
            // Restored in finally so that a failing setup does not leave later output trapped in
            // the buffer; the captured text is then echoed to the real console.
            System.setOut(console);
            console.print(out);
        }
        assertTrue(out.toString().contains("appEnterResume"));
    }

    @Test
    public void configurationChangeRefreshesNotificationChannels() {
        Application app = RuntimeEnvironment.getApplication();
        // Feeds the current configuration back in; only the effect on notification channels is
        // checked.
        app.onConfigurationChanged(app.getResources().getConfiguration());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("service-vpn"));
    }
}
