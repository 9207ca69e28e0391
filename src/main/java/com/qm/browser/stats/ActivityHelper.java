package com.qm.browser.stats;

import android.app.Activity;
import android.view.WindowManager;

import com.qm.browser.config.AppConfig;

/**
 * The Activity parameter of startSession is not used. applyBrightness sets the activity's window
 * brightness from a level of 0 to 255; a negative level follows the system.
 */
public class ActivityHelper {


    public static void startSession(Activity activity) {
        AppConfig.startSession();
    }

    public static void disableTracking() {
        AppConfig.setTrackingEnabled(false);
    }

    public static void applyBrightness(Activity activity, int level) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = level < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : level / 255f;
        activity.getWindow().setAttributes(params);
    }
}
