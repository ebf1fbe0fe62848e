/*
 * Callbacks for VPN state ordinals and for the answer to a consent request.
 */
package com.github.shadowsocks.app;

public interface OnStateListener {
    void onChanged(int state);

    void onPermissionChanged(boolean hasPermission);
}
