/*
 * Background service that logs the signed-in user out after the app has been out of use on battery
 * for several minutes. A Handler reposts one Runnable every LOOP_TIME, which is one minute. Each
 * run resets the countdown while the app is in use or the device charges; otherwise, while a user
 * is signed in, it counts down and logs out once the count is used up. isInApp and appOpen are
 * static and set from outside through the static accessors.
 */
package com.caldaro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.caldaro.utility.Utils;

public class MyFleetService extends Service {

    public Context context = this;
    public Handler handler = null;
    /**
     * Static, so each onCreate replaces it; onDestroy removes whichever runnable is current.
     */
    public static Runnable runnable = null;
    public static final int MAX_TIME = 3;
    /**
     * Shared across instances and reset to MAX_TIME after each logout.
     */
    private static int timeToLogoff = MAX_TIME;
    public static final int LOOP_TIME = 1000 * 60;
    private static boolean isInApp = true;
    private static String appOpen = "";

    @Override
    public void onCreate() {
        Log.e("MyFleetService", "Service Created");
        handler = new Handler();

        runnable = new Runnable(){
            public void run() {

                if(isInApp || BatteryEvents.isCharging()) {
                    timeToLogoff = MAX_TIME;
                } else {
                    if(Utils.getCurrentUser() != null){
                        Log.e("MyFleetService", "Service (Not In App AND not charging) " + timeToLogoff);

                        // The value is compared before it drops: from 3, runs see 3, 2, 1 and then
                        // 0, so logout happens on the fourth straight minute away from the app on
                        // battery.
                        if(timeToLogoff-- <= 0) {
                            Log.e("MyFleetService", "Service logoff" + timeToLogoff);
                            timeToLogoff = MAX_TIME;
                            Utils.doLogout(context, getApplication(), true);
                        }
                    } else {
                        Log.e("MyFleetService", "Service (Not Logged In)");
                    }
                }

                // Reposting at the end of every run keeps the check repeating until onDestroy
                // removes the pending post.
                handler.postDelayed(runnable, LOOP_TIME);
            }
        };
        handler.postDelayed(runnable, LOOP_TIME);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can be started but not bound.
        return null;
    }


    @Override
    public void onDestroy() {
        Log.e("MyFleetService", "Service Stopped");
        handler.removeCallbacks(runnable);
    }

    public static void setIsInApp(boolean inApp) {
        isInApp = inApp;
    }

    public static boolean getIsInApp() {
        return isInApp;
    }
    public static void setAppOpen(String appName){
        MyFleetService.appOpen = appName;
    }
    public static String getAppOpen() {
        return appOpen;
    }
}
