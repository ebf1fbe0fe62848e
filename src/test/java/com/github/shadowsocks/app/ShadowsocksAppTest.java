/*
 * Tests how ShadowsocksApp passes calls on. recorder() writes every OnStateListener call into
 * heard, and answerConsent plays the system consent screen for a pending requestPermission. The
 * tests cover held consent, answered at once with no activity, and a grant and a refusal relayed
 * through VpnRequestActivity. They also cover a listener that removes itself while being told, and
 * a game listener that hears every core callback while state listeners hear only state changes.
 * The last test checks the stop that follows once the app's process is reported as cached.
 */
package com.github.shadowsocks.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.github.shadowsocks.bg.BaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShadowsocksAppTest {

    /**
     * Calls in arrival order. Each test gets an empty list because JUnit makes a new instance for
     * every test.
     */
    private final List<String> heard = new ArrayList<>();

    private OnStateListener recorder() {
        return new OnStateListener() {
            @Override
            public void onChanged(int state) {
                heard.add("state " + state);
            }

            @Override
            public void onPermissionChanged(boolean hasPermission) {
                heard.add("permission " + hasPermission);
            }
        };
    }

    // Android's consent screen answers: the consent activity starts it for result and relays the answer.
    static void answerConsent(int resultCode) {
        Application app = RuntimeEnvironment.getApplication();
        // requestPermission started the consent activity from the Application context, so it is
        // found on the application's shadow and not on an activity's.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnRequestActivity.class.getName(), request.getComponent().getClassName());
        // setup() runs onCreate, where VpnService.prepare must return an intent. With consent
        // already held, the activity would report at once and the assertNotNull below would fail.
        Activity activity = Robolectric.buildActivity(VpnRequestActivity.class, request).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(consent);
        // Delivers the answer to onActivityResult, which reports to ShadowsocksApp and finishes.
        shadowOf(activity).receiveResult(consent.intent, resultCode, null);
    }

    @Test
    public void requestWithConsentHeldAnswersAtOnce() {
        // With consent held, the answer arrives synchronously inside requestPermission.
        ShadowVpnService.setPrepareResult(null);
        ShadowsocksApp.instance.addOnStateListener(recorder());
        ShadowsocksApp.instance.requestPermission();
        assertEquals(Collections.singletonList("permission true"), heard);
    }

    @Test
    public void requestWithoutConsentRelaysAndroidsAnswer() {
        ShadowsocksApp.instance.addOnStateListener(recorder());
        // This listener removes itself during the first dispatch. The list is copy-on-write, so
        // that loop still finishes, and the second request reaches only the recorder.
        ShadowsocksApp.instance.addOnStateListener(new OnStateListener() {
            @Override
            public void onChanged(int state) {
            }

            @Override
            public void onPermissionChanged(boolean hasPermission) {
                heard.add("once");
                ShadowsocksApp.instance.removeOnStateListener(this);
            }
        });
        ShadowsocksApp.instance.requestPermission();
        answerConsent(Activity.RESULT_OK);
        ShadowsocksApp.instance.requestPermission();
        answerConsent(Activity.RESULT_CANCELED);
        // The grant tells the recorder and then the one-shot listener; the refusal tells only the
        // recorder.
        assertEquals(List.of("permission true", "once", "permission false"), heard);
    }

    @Test
    public void gameListenerHearsTheCore() {
        List<String> game = new ArrayList<>();
        // Set after the core has connected, so setShadowsocksListener replays "connected" at once,
        // which makes it the first entry in game.
        ShadowsocksApp.instance.setShadowsocksListener(new ShadowsocksListener() {
            @Override
            public void onAidlServiceConnected() {
                game.add("connected");
            }

            @Override
            public void onAidlServiceDisconnected() {
                game.add("disconnected");
            }

            @Override
            public void onStateChanged(int state) {
                game.add("state " + state);
            }

            @Override
            public void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal, long itemId) {
                game.add("traffic " + txRate + " " + rxRate + " " + txTotal + " " + rxTotal + " " + itemId);
            }
        });
        ShadowsocksApp.instance.addOnStateListener(recorder());
        ShadowsocksApp.instance.startVPN();
        ShadowsocksApp.instance.stopVPN();
        // Called directly, as the core would call it; traffic reaches only the game listener.
        ShadowsocksApp.instance.trafficUpdated(1, 2, 3, 4, 5);
        // Disconnect also goes only to the game listener and clears the connected flag.
        ShadowsocksApp.instance.onAidlServiceDisconnected();

        // Ordinals are read from the enum instead of written as numbers, so the expectation
        // follows its order.
        int connected = BaseService.State.Connected.ordinal();
        int stopped = BaseService.State.Stopped.ordinal();
        assertEquals(List.of("connected", "state " + connected, "state " + stopped, "traffic 1 2 3 4 5", "disconnected"), game);
        // State listeners heard only the two state changes, not the traffic or the disconnect.
        assertEquals(List.of("state " + connected, "state " + stopped), heard);
        assertEquals(BaseService.State.Stopped, ShadowsocksApp.instance.getState());
    }

    @Test
    public void foregroundCheckStopsAMinuteAfterFindingTheAppInTheBackground() {
        Application app = RuntimeEnvironment.getApplication();
        // Connected with no activity started, so nothing is in the foreground.
        ShadowsocksApp.instance.startVPN();
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // IMPORTANCE_CACHED reports the app's process as being in the background.
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

        // Still Connected at 89 s and Stopped by 90 s. The test allows about 30 s for the
        // background to be found and then a minute before the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30 + 59));
        assertEquals(BaseService.State.Connected, ShadowsocksApp.instance.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BaseService.State.Stopped, ShadowsocksApp.instance.getState());
    }
}
