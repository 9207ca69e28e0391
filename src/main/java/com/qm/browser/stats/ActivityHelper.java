package com.qm.browser.stats;

import android.app.Activity;

import com.qm.browser.config.AppConfig;

/**
 * The Activity parameters are not used. showBanner does nothing.
 */
public class ActivityHelper {


    public static void startSession(Activity activity) {
        AppConfig.startSession();
    }

    public static void disableTracking() {
        AppConfig.setTrackingEnabled(false);
    }

    public static void showBanner(Activity activity, int gravity) {

    }
}
