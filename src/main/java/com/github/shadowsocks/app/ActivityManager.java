/*
 * Tracks the app's activities and whether any is resumed, and uses foreground and background
 * transitions to start and stop the VPN through ShadowsocksApp. Lifecycle callbacks keep an
 * ordered activity list and a resumed counter, and delayed main-thread checks on that counter turn
 * quick activity switches into a single resume or background event. On resume it starts the VPN if
 * permission exists, or once shows RequestDialog over the top activity if it does not. On
 * background, and from a 30-second foreground poll, it stops the VPN after a further minute. It
 * also logs analytics events on connection state changes.
 */
package com.github.shadowsocks.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.github.shadowsocks.bg.BaseService;

import java.util.LinkedList;
import java.util.List;

public class ActivityManager {

    /**
     * Created eagerly, but unusable until init(Application) has stored the application and
     * registered callbacks.
     */
    private static ActivityManager sInstance = new ActivityManager();
    private Application mApplication;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Ordered by recency: the last element is the most recently resumed activity, which
     * getTopActivity returns.
     */
    private LinkedList<Activity> mActivities = new LinkedList<>();
    /**
     * Raised on each resume and lowered on each pause, so it counts activities resumed right now.
     */
    private int mResumedCount = 0;
    /**
     * Starts true so that the very first resume counts as leaving the background and runs
     * appEnterResume.
     */
    private boolean mLastBackground = true;
    private boolean first = true;
    private boolean firstLauncher = true;

    public static ActivityManager shareInstance() {
        return sInstance;
    }

    /**
     * Call once: each call registers another set of lifecycle callbacks and listeners and starts
     * another foreground poll.
     */
    public static void init(Application application) {
        shareInstance().mApplication = application;
        shareInstance().init();
    }


    private ActivityManager() {
    }

    private void init() {
        mApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {




            @Override
            public void onActivityResumed(Activity activity) {
                // Removing first moves an already tracked activity to the end instead of adding it
                // twice.
                mActivities.remove(activity);
                mActivities.addLast(activity);
                mResumedCount++;
                // The 600 ms wait lets a transition settle; the count must be exactly 1 and the
                // last known state background, so resumes while already in the foreground do
                // nothing.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ( mResumedCount == 1 && mLastBackground) {
                            appEnterResume();
                        }
                    }
                }, 600);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                mResumedCount--;
                // When activity A opens B, A's pause drops the count to 0 but B's resume raises it
                // to 1 within 1500 ms, so this check sees 1 and no background event fires.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isRunningBackground() && !mLastBackground) {
                            appEnterBackground();
                        }
                    }
                }, 1500);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mActivities.addLast(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                mActivities.remove(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }
        });
        // Read once at init, so firstConnected is logged only if permission was missing when the
        // app started, and at most once per process because of firstLogged.
        final boolean hasPermission = ShadowsocksApp.instance.hasPermission(mApplication);
        ShadowsocksApp.instance.addOnStateListener(new OnStateListener() {
            boolean firstLogged;

            @Override
            public void onChanged(int state) {
                if (state == BaseService.State.Connected.ordinal()) {
                    if ( !hasPermission && !firstLogged) {
                        firstLogged = true;
                        Event.log(Event.firstConnected);
                    }
                    Event.log(Event.autoConnected);
                } else if (state == BaseService.State.Stopped.ordinal()) {
                    Event.log(Event.autoDisconnected);
                }
            }

            @Override
            public void onPermissionChanged(boolean _hasPermission) {

            }
        });


        checkAppInForeground();
    }

    // Every 30 s checks whether the app is in the foreground; if not, stops the VPN after another minute in the background.
    private void checkAppInForeground() {
        if (!ShadowsocksApp.isMainProcess()) {
            return;
        }
        Runnable runnable = new Runnable() {
            boolean isDelayClose;

            @Override
            public void run() {
                // isDelayClose stops overlapping one-minute timers from stacking while the app
                // stays in the background; the timer clears it when it fires.
                if (!isForeground() && !isDelayClose){
                    System.out.println("延迟关闭");
                    isDelayClose = true;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isDelayClose = false;
                            if (!isForeground()) {
                                System.out.println("关闭VN");
                                ShadowsocksApp.instance.stopVPN();
                            } else {
                                System.out.println("在前台,不关闭了");
                            }
                        }
                    }, 60 * 1000);
                }
                // The runnable posts itself again, so the poll runs every 30 s for the life of the
                // process.
                mHandler.postDelayed(this, 30 * 1000);
            }
        };
        mHandler.postDelayed(runnable, 30 * 1000);
    }

    private void appEnterResume() {
        System.out.println("appEnterResume");
        mLastBackground = false;

        // The VPN start is delayed 1 s and skipped when already connected.
        if (ShadowsocksApp.instance.hasPermission(mApplication) && ShadowsocksApp.instance.getState() != BaseService.State.Connected) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShadowsocksApp.instance.startVPN();
                }
            }, 1000);
        }

        // first is cleared only when the dialog is scheduled, so a resume with permission leaves
        // it set, and a later resume without permission can still show the dialog once.
        if (first) {
            if (!ShadowsocksApp.instance.hasPermission(mApplication)) {
                first = false;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Looked up after the 4 s delay, so the dialog attaches to whatever
                        // activity is on top then; with no tracked activity nothing is shown.
                        Activity topActivity = ActivityManager.shareInstance().getTopActivity();
                        if (topActivity != null) {
                            RequestDialog requestDialog = new RequestDialog(topActivity);
                            requestDialog.show();
                        }
                    }
                }, 4000);
            }
        }
    }

    private void appEnterBackground() {
        System.out.println("appEnterBackground");
        mLastBackground = true;
        if (ShadowsocksApp.instance.hasPermission(mApplication) && ShadowsocksApp.instance.getState() == BaseService.State.Connected) {

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again after the minute, so returning to the app within that time
                    // keeps the VPN connected.
                    if (isRunningBackground()) {
                        ShadowsocksApp.instance.stopVPN();
                    }
                }
            }, 60 * 1000);

        }
    }












    /**
     * Scans running processes for the one whose name equals the package name, which is the main
     * process; the result is true only when that process exists and has IMPORTANCE_FOREGROUND.
     */
    public boolean isForeground() {
        boolean processFound = false;
        android.app.ActivityManager am = (android.app.ActivityManager) CoreApp.instance.getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        boolean isForeground = false;
        for (android.app.ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            System.out.println("任务栈 " + appProcess.processName +",前台 " +(appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
            if (TextUtils.equals(CoreApp.instance.getPackageName(), appProcess.processName)) {
                processFound = true;
                if (appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isForeground = true;
                }

            }
        }
        return processFound && isForeground;
    }




    /**
     * True when no activity is resumed, including while the counter is below zero.
     */
    public boolean isRunningBackground() {
        return mResumedCount <= 0;
    }

    public Activity getTopActivity() {
        if (mActivities.size() > 0) {
            return mActivities.getLast();
        } else {
            return null;
        }
    }

    /**
     * Returns the live tracking list, so changes made by a caller alter what getTopActivity
     * returns.
     */
    public LinkedList<Activity> getActivities() {
        return mActivities;
    }





}
