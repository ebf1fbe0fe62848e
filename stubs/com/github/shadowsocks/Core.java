// Stand-in for the VPN core (a system VPN tunnel and its service, not rebuilt here). It connects
// to its callback at once, moves to Connected on startService() and to Stopped on stopService(),
// and tells the callback each state's ordinal.
package com.github.shadowsocks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.github.shadowsocks.app.ShadowsocksListener;
import com.github.shadowsocks.bg.BaseService;

public class Core {
    public static final Core INSTANCE = new Core();
    private Context context;
    private ShadowsocksListener callback;

    public void connect(Context context, ShadowsocksListener callback) {
        this.context = context;
        this.callback = callback;
        callback.onAidlServiceConnected();
    }

    public void startService() {
        callback.onStateChanged(BaseService.State.Connected.ordinal());
    }

    public void stopService() {
        callback.onStateChanged(BaseService.State.Stopped.ordinal());
    }

    /**
     * This stub creates only the service-vpn channel, unlike the library's Core, which also
     * creates its proxy and transproxy channels.
     */
    public void updateNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("service-vpn", "VPN Service", NotificationManager.IMPORTANCE_LOW));
        }
    }
}
