// Stand-in for the VPN core's service (not rebuilt here): only the states that the code and the
// Core stand-in use.
package com.github.shadowsocks.bg;

public class BaseService {
    /**
     * Lacks the library's Connecting and Stopping states, so Connected and Stopped have ordinals 1
     * and 2 here but 2 and 4 there.
     */
    public enum State {
        Idle,
        Connected,
        Stopped
    }
}
