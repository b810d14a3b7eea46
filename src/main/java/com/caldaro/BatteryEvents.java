/*
 * Tracks the battery charge state in static fields fed by a broadcast receiver, and keeps the
 * registered activity's screen on while the device charges. The receiver from getBroadcastReceiver
 * reads the status and plug extras of each battery intent. Only when charging starts or stops does
 * it switch FLAG_KEEP_SCREEN_ON and take the LocationService wake lock. It then records the latest
 * values, which isCharging and isPluggedIn report. setActivity must be called before a charging
 * change arrives or isType is used, since both read that activity.
 */
package com.caldaro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.WindowManager;

import com.caldaro.service.LocationService;

public class BatteryEvents {

    private static boolean wasCharging;
    /**
     * Starts true, so callers treat the device as charging until the first broadcast says
     * otherwise.
     */
    private static boolean charging = true;
    private static int chargePlug;
    private static Activity currentActivity;

    public static BroadcastReceiver getBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Are we charging / charged?
                // True if the device is plugged into a power source; False if running on battery.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;

                // How are we charging?
                chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // Acting only on a change means repeated broadcasts with the same state neither
                // re-add the flag nor take the wake lock again; because wasCharging starts false,
                // a first broadcast that shows charging counts as a change.
                if (wasCharging && !isCharging) {
                    wasCharging = false;
                    currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (!wasCharging && isCharging) {
                    wasCharging = true;
                    LocationService.acquireWakeLock();
                    currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                charging = isCharging;
            }
        };
    }

    public static void setActivity(Activity currentActivity) {
        BatteryEvents.currentActivity = currentActivity;
    }

    public static boolean isCharging() {
        return charging;
    }

    /**
     * True when the last battery broadcast named a power source (AC, USB or wireless).
     */
    public static boolean isPluggedIn() {
        return chargePlug > 0;
    }

    /**
     * Compares exact classes, so a subclass of activityClass does not match.
     */
    public static<T> boolean isType(Class<T> activityClass) {
        return currentActivity.getClass() == activityClass;
    }

}
