// Stand-in for the attribution SDK's event (an ad service, not rebuilt here): holds its token.
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
