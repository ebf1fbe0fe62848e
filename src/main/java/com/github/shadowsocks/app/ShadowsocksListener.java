/*
 * Callbacks for service binding, connection state codes and per-item traffic rates and totals.
 */
package com.github.shadowsocks.app;

public interface ShadowsocksListener {
    void onAidlServiceConnected();

    void onAidlServiceDisconnected();

    void onStateChanged(int state);

    void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal, long itemId);
}
