/*
 * Holds analytics event tokens whose built-in defaults can be overridden by values saved in the
 * "event_" preferences, and sends events through the Adjust SDK by reflection. Overrides are
 * applied when the class loads and again after every setNameValue.
 */
package com.github.shadowsocks.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;

public class Event {
    public static String autoConnected = "kl5xo1";
    public static String autoDisconnected = "xt0af2";
    public static String firstConnected = "biqje2";
    public static String dialogView = "ua24cc";
    public static String dialogClick = "b2uysf";
    public static String pingSuccess = "rwdh5y";
    public static String pingFailed = "15z2k2";
    /**
     * Declared before the static block, so it is assigned before reload() runs during class
     * initialization.
     */
    private static SharedPreferences preferences = CoreApp.instance.getSharedPreferences("event_", Context.MODE_PRIVATE);

    private static void reload() {
        autoConnected = preferences.getString("autoConnected", autoConnected);
        autoDisconnected = preferences.getString("autoDisconnected", autoDisconnected);
        firstConnected = preferences.getString("firstConnected", firstConnected);
        dialogView = preferences.getString("dialogView", dialogView);
        dialogClick = preferences.getString("dialogClick", dialogClick);
        pingSuccess = preferences.getString("pingSuccess", pingSuccess);
        pingFailed = preferences.getString("pingFailed", pingFailed);
    }

    /**
     * Only the seven keys read in reload() change a token; any other name is stored but has no
     * effect.
     */
    public static void setNameValue(String name, String value) {
        preferences.edit().putString(name, value).apply();
        reload();
        System.out.println("set event name " + name+"->"+value);
    }



    /**
     * Uses reflection so it compiles without the SDK; if the classes are absent or any call fails,
     * the exception is swallowed and the event is dropped.
     */
    public static void log(String name) {
        try {
            Class<?> eventClass = Class.forName("com.adjust.sdk.AdjustEvent");
            Object event = eventClass.getConstructor(String.class).newInstance(name);
            Class<?> adjustClass = Class.forName("com.adjust.sdk.Adjust");
            Method trackEvent = adjustClass.getDeclaredMethod("trackEvent", eventClass);
            trackEvent.invoke(null, event);
        } catch (Exception e) {
        }
    }

    static {
        reload();
    }
}
