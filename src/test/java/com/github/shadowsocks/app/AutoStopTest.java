/*
 * Checks the stop that follows a move to the background. With consent held, the game connects by
 * 1600 ms. After pause and stop it is still Connected at 60.5 s, and it must be Stopped, with
 * autoDisconnected logged, by 61.5 s. Back in the foreground it connects again, and a return 30 s
 * after leaving keeps the connection for a further 60 s.
 */
package com.github.shadowsocks.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.github.shadowsocks.bg.BaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AutoStopTest {

    /**
     * Advances the main looper's clock and runs every task that falls due along the way.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void backgroundStopsAfterAMinuteUnlessResumed() {
        ShadowVpnService.setPrepareResult(null);
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        idle(1600);
        assertEquals(BaseService.State.Connected, ShadowsocksApp.instance.getState());

        game.pause().stop();
        // 60500 ms after stop(), so the stop must not have happened yet.
        idle(1500 + 59000);
        assertEquals(BaseService.State.Connected, ShadowsocksApp.instance.getState());
        assertFalse(AdjustLog.logged(Event.autoDisconnected));
        // 61500 ms in all, so the stop and its event are expected by now.
        idle(1000);
        assertEquals(BaseService.State.Stopped, ShadowsocksApp.instance.getState());
        assertTrue(AdjustLog.logged(Event.autoDisconnected));

        // Back in the foreground it connects again; leaving and returning within the minute keeps it.
        game.start().resume();
        idle(1600);
        assertEquals(BaseService.State.Connected, ShadowsocksApp.instance.getState());
        game.pause().stop();
        // Back after 30 s, inside the minute. The next 60 s reach 90 s from leaving, so staying
        // Connected shows that the pending stop was dropped on return.
        idle(30000);
        game.start().resume();
        idle(60000);
        assertEquals(BaseService.State.Connected, ShadowsocksApp.instance.getState());
    }
}
