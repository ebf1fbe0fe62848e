/*
 * Checks the automatic connect when the game comes to the foreground with consent held. It must
 * not be connected at 600 ms but must be Connected by 1600 ms, with autoConnected and
 * firstConnected logged. A second test changes the autoConnected token through Event.setNameValue
 * and expects the next startVPN to log the new token.
 */
package com.github.shadowsocks.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.github.shadowsocks.bg.BaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {

    @Test
    public void foregroundWithConsentConnectsAndLogs() {
        // The app started without consent; the user has granted it since.
        ShadowVpnService.setPrepareResult(null);
        // setup() drives the activity through create, start and resume, which puts the game in the
        // foreground.
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotEquals(BaseService.State.Connected, ShadowsocksApp.instance.getState());

        // Adds a second, so 1600 ms have passed since resume in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(BaseService.State.Connected, ShadowsocksApp.instance.getState());
        assertTrue(AdjustLog.logged(Event.autoConnected));
        assertTrue(AdjustLog.logged(Event.firstConnected));
    }

    @Test
    public void newTokenIsLoggedOnNextConnect() {
        // Swaps the token logged for autoConnected, here to "newtk1", without restarting anything.
        Event.setNameValue("autoConnected", "newtk1");
        ShadowsocksApp.instance.startVPN();
        assertTrue(AdjustLog.logged("newtk1"));
    }
}
