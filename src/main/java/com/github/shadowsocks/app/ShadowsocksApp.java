/*
 * Bridges the VPN core and the rest of the app. initWithUnity builds the single instance and
 * passes it to Core.INSTANCE.connect as the core's callback. Each core callback updates the cached
 * connection flag or state. It then passes the call on to any number of OnStateListeners, which
 * get state and consent only, and to one game ShadowsocksListener, which gets every callback.
 * Consent requests are either answered at once or go through VpnRequestActivity, which calls back
 * onPermissionResult. startVPN and stopVPN only forward to the core, so getState changes only when
 * onStateChanged is called.
 */
package com.github.shadowsocks.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Process;
import android.text.TextUtils;

import com.github.shadowsocks.Core;
import com.github.shadowsocks.bg.BaseService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShadowsocksApp implements ShadowsocksListener {
    /**
     * Null until initWithUnity runs. isMainProcess and VpnRequestActivity dereference it without a
     * check, so that call must come first.
     */
    public static ShadowsocksApp instance;
    private final Application mApplication;
    // Copied on write, so a listener may remove itself while being told.
    private final List<OnStateListener> mListeners = new CopyOnWriteArrayList<>();
    private ShadowsocksListener mShadowsocksListener;
    /**
     * Last connect or disconnect seen from the core, kept so that a game listener set later can be
     * told it is already connected.
     */
    private boolean mServiceConnected;
    /**
     * Idle until the first onStateChanged. getState returns this cached value instead of asking
     * the core.
     */
    private BaseService.State mState = BaseService.State.Idle;

    private ShadowsocksApp(Application application) {
        mApplication = application;
    }

    /**
     * Each call replaces instance, so code still holding an older object keeps that object's own
     * listeners and state.
     */
    public static void initWithUnity(Application application) {
        instance = new ShadowsocksApp(application);
        Core.INSTANCE.connect(application, instance);
    }

    /**
     * Finds the entry whose pid is this process and returns true only if its name equals the
     * package name. A secondary process named, say, the package plus ":remote" gives false, and so
     * does a list without this pid.
     */
    public static boolean isMainProcess() {
        android.app.ActivityManager am = (android.app.ActivityManager) instance.mApplication.getSystemService(Context.ACTIVITY_SERVICE);
        for (android.app.ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
            if (appProcess.pid == Process.myPid()) {
                return TextUtils.equals(instance.mApplication.getPackageName(), appProcess.processName);
            }
        }
        return false;
    }

    public boolean hasPermission(Context context) {
        return VpnService.prepare(context) == null;
    }

    /**
     * When consent is already held, listeners get the answer synchronously and no activity starts.
     * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the Application context rather
     * than from an Activity.
     */
    public void requestPermission() {
        if (hasPermission(mApplication)) {
            onPermissionResult(true);
            return;
        }
        Intent intent = new Intent(mApplication, VpnRequestActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mApplication.startActivity(intent);
    }

    /**
     * Package-private so that VpnRequestActivity can report the user's answer; it leaves mState
     * unchanged.
     */
    void onPermissionResult(boolean hasPermission) {
        for (OnStateListener listener : mListeners) {
            listener.onPermissionChanged(hasPermission);
        }
    }

    public void startVPN() {
        Core.INSTANCE.startService();
    }

    public void stopVPN() {
        Core.INSTANCE.stopService();
    }

    public BaseService.State getState() {
        return mState;
    }

    public void addOnStateListener(OnStateListener listener) {
        mListeners.add(listener);
    }

    public void removeOnStateListener(OnStateListener listener) {
        mListeners.remove(listener);
    }

    // The game's listener; told at once when the service is already connected.
    public void setShadowsocksListener(ShadowsocksListener listener) {
        mShadowsocksListener = listener;
        if (listener != null && mServiceConnected) {
            listener.onAidlServiceConnected();
        }
    }

    @Override
    public void onAidlServiceConnected() {
        mServiceConnected = true;
        if (mShadowsocksListener != null) {
            mShadowsocksListener.onAidlServiceConnected();
        }
    }

    @Override
    public void onAidlServiceDisconnected() {
        mServiceConnected = false;
        if (mShadowsocksListener != null) {
            mShadowsocksListener.onAidlServiceDisconnected();
        }
    }

    @Override
    public void onStateChanged(int state) {
        // state is a BaseService.State ordinal; a value outside the enum throws
        // ArrayIndexOutOfBoundsException before any listener hears it. mState is set first, so
        // getState inside a callback already returns the new state.
        mState = BaseService.State.values()[state];
        // OnStateListeners are always told before the game listener.
        for (OnStateListener listener : mListeners) {
            listener.onChanged(state);
        }
        if (mShadowsocksListener != null) {
            mShadowsocksListener.onStateChanged(state);
        }
    }

    @Override
    public void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal, long itemId) {
        // Traffic goes only to the game listener, because OnStateListener has no traffic callback.
        if (mShadowsocksListener != null) {
            mShadowsocksListener.trafficUpdated(txRate, rxRate, txTotal, rxTotal, itemId);
        }
    }
}
