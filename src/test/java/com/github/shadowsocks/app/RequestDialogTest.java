/*
 * Drives RequestDialog on a resumed game activity. The panel test expects the test view shown and
 * the result view and close image hidden at first. After 2100 ms the result must show a four-digit
 * millisecond figure such as "1234ms", and the close image must appear a second later and dismiss
 * the dialog when clicked. The button tests cover consent: without it, a click logs dialogClick
 * and opens the consent flow. A refusal then keeps the dialog up and unconnected, while a grant
 * closes it and connects. With consent already held, a click only closes the dialog.
 */
package com.github.shadowsocks.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.github.shadowsocks.bg.BaseService;
import com.github.shadowsocks.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RequestDialogTest {

    // As ActivityManager opens it on the game's activity.
    private static RequestDialog open() {
        // setup() takes the activity to resumed, so the dialog has a live window to attach to.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        RequestDialog dialog = new RequestDialog(game);
        dialog.show();
        return dialog;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void testPanelGivesWayToResultAndCloseShowsAfterThreeSeconds() {
        RequestDialog dialog = open();
        View close = dialog.findViewById(R.id.imageView);
        // INVISIBLE rather than GONE, so the close image keeps its space in the layout while
        // hidden.
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.test).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.result).getVisibility());

        // Delays count from when the dialog's views are attached, a frame after show().
        idle(2100);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.test).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.result).getVisibility());
        String text = ((TextView) dialog.findViewById(R.id.textView2)).getText().toString();
        // The shown text is the failure message. Exactly four digits means a figure from 1000 to
        // 9999 ms.
        assertTrue(text, text.matches("\\d{4}ms"));
        assertEquals(View.INVISIBLE, close.getVisibility());

        // 3100 ms in all, so the close image appears about three seconds after attach.
        idle(1000);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buttonWithoutConsentAsksAndConnectsOnlyWhenGranted() {
        RequestDialog dialog = open();
        dialog.findViewById(R.id.button).performClick();
        assertTrue(AdjustLog.logged(Event.dialogClick));
        // Relays a refusal through VpnRequestActivity; the dialog must stay open for another try.
        ShadowsocksAppTest.answerConsent(Activity.RESULT_CANCELED);
        assertTrue(dialog.isShowing());
        assertNotEquals(BaseService.State.Connected, ShadowsocksApp.instance.getState());

        dialog.findViewById(R.id.button).performClick();
        ShadowsocksAppTest.answerConsent(Activity.RESULT_OK);
        assertFalse(dialog.isShowing());
        assertEquals(BaseService.State.Connected, ShadowsocksApp.instance.getState());
    }

    @Test
    public void buttonWithConsentOnlyDismisses() {
        ShadowVpnService.setPrepareResult(null);
        RequestDialog dialog = open();
        dialog.findViewById(R.id.button).performClick();
        assertFalse(dialog.isShowing());
        // No started activity means the consent flow was never opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A click with consent already held does not connect.
        assertNotEquals(BaseService.State.Connected, ShadowsocksApp.instance.getState());
    }
}
