// Stand-in for the attribution SDK (an ad service, not rebuilt here): trackEvent logs the event's
// token, so a run can see it.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent " + event.eventToken);
    }
}
