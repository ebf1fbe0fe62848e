/*
 * Searches Robolectric's captured log under the Adjust tag for the exact message "trackEvent
 * <token>"; a token that only starts the logged one does not match.
 */
package com.github.shadowsocks.app;

import org.robolectric.shadows.ShadowLog;

// Reads the tokens that the Adjust stand-in logged through Event.log.
final class AdjustLog {
    static boolean logged(String token) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
            if (item.msg.equals("trackEvent " + token)) {
                return true;
            }
        }
        return false;
    }
}
